/*
 * Drives HomeWebActivity against TestBackend, opening it with the level address in the
 * "home_web_url" extra as the personal centre does. The first test checks four things. The
 * microphone permission is requested before anything loads. A denial still loads the page, after a
 * toast and a report to the backend. WebView permission requests are granted only to the loaded
 * page's own scheme, host and port. The second test checks that the back key walks the web history
 * before closing the screen, and that the two bridge calls leave the screen, one keeping the
 * session and one clearing it.
 */
package com.privolor.lilyclub.ui

import android.Manifest.permission.RECORD_AUDIO
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.KeyEvent
import android.webkit.PermissionRequest
import android.webkit.WebView
import com.privolor.lilyclub.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import session.UserSession
import support.TestBackend
import support.TestBackend.backend

@RunWith(RobolectricTestRunner::class)
class HomeWebActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The address the activity receives and must load; its port is reused below to build the
     * origins that ask for permissions.
     */
    private val url = backend.baseUrl + "level?level=2"

    /** As the personal centre opens the level address. */
    private fun open() = Robolectric.buildActivity(
        HomeWebActivity::class.java, Intent(app, HomeWebActivity::class.java).putExtra("home_web_url", url)
    ).setup().get()

    /**
     * Gives the shadow of the page's WebView, through which the last loaded URL, the chrome client
     * and the registered JavaScript interfaces are read.
     */
    private fun HomeWebActivity.web() = shadowOf(findViewById<WebView>(R.id.web_view))

    @Test
    fun microphoneIsAskedForAndWebPermissionsGoOnlyToTheOwnOrigin() {
        val page = open()
        assertEquals(listOf(RECORD_AUDIO), shadowOf(page).lastRequestedPermission.requestedPermissions.toList())
        // While the permission prompt is pending, the page is not loaded yet.
        assertNull(page.web().lastLoadedUrl)
        // The number of backend reports before the answer, so the wait below can see the one that
        // a denial sends.
        val reports = backend.collected.size
        // Delivers a denial as the system would, using the request code that the activity asked
        // with.
        page.onRequestPermissionsResult(10001, arrayOf(RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_DENIED))
        TestBackend.waitUntil { backend.collected.size > reports }
        assertEquals("您拒绝了麦克风权限,部分关卡将无法正常游戏!", ShadowToast.getTextOfLatestToast())
        assertEquals(url, page.web().lastLoadedUrl)

        fun ask(origin: String): String {
            // Stays "none" if the chrome client neither grants nor denies before
            // onPermissionRequest returns, so an answer given later fails the checks below.
            var answer = "none"
            page.web().webChromeClient.onPermissionRequest(object : PermissionRequest() {
                override fun getOrigin(): Uri = Uri.parse(origin)
                override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE)
                override fun grant(resources: Array<out String>) { answer = "granted " + resources.joinToString() }
                override fun deny() { answer = "denied" }
            })
            return answer
        }
        val port = Uri.parse(url).port
        // Only the exact origin of the loaded URL is granted; the same port under localhost, or
        // under https, is a different origin and is denied.
        assertEquals("granted " + PermissionRequest.RESOURCE_AUDIO_CAPTURE, ask("http://127.0.0.1:$port"))
        assertEquals("denied", ask("http://localhost:$port"))
        assertEquals("denied", ask("https://127.0.0.1:$port"))
    }

    @Test
    fun pageBridgeLeavesTheScreenAndBackWalksTheHistory() {
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        TestBackend.login()
        var page = open()
        assertEquals(url, page.web().lastLoadedUrl)
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        // The start page, then a link followed inside it, as the web engine records them.
        listOf(url, backend.baseUrl + "level?level=3").forEach { page.web().pushEntryToHistory(it) }
        // With two history entries, the first back key is consumed (true) and returns to the start
        // page without finishing the screen.
        assertTrue(page.dispatchKeyEvent(back))
        assertEquals(url, page.findViewById<WebView>(R.id.web_view).url)
        assertFalse(page.isFinishing)
        // With no earlier entry left, the next back key closes the screen.
        page.dispatchKeyEvent(back)
        assertTrue(page.isFinishing)

        page = open()
        (page.web().getJavascriptInterface("androidObject") as HomeWebActivity.WebJsInterface).goUserCenter()
        assertTrue(page.isFinishing)
        assertNotNull(UserSession.token)

        page = open()
        (page.web().getJavascriptInterface("androidObject") as HomeWebActivity.WebJsInterface).goLogin()
        assertTrue(page.isFinishing)
        assertNull(UserSession.token)
        assertEquals(SplashActivity::class.java.name, shadowOf(page).nextStartedActivity.component?.className)
    }
}
