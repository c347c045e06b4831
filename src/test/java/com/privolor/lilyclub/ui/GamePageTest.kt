/*
 * Opens MainActivity while logged in and tests its WebView bridge, the parent-lock dialog,
 * back-key handling and goLogin. The bridge is taken from the WebView shadow under the name
 * androidObject and its methods are called directly, as page script would. The last step opens a
 * second screen, since the first has finished after the double back.
 */
package com.privolor.lilyclub.ui

import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.google.gson.JsonParser
import com.privolor.lilyclub.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import session.UserSession
import support.TestBackend
import support.TestBackend.backend
import support.TestBackend.waitUntil

/** The game page (share2WX aside): its JS bridge, the parent lock and the double-back exit. */
@RunWith(RobolectricTestRunner::class)
class GamePageTest {

    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun MainActivity.web() = findViewById<WebView>(R.id.web_view)

    @Test
    fun gamePageBridgeLockAndExit() {
        TestBackend.login()
        val game = open()
        val web = shadowOf(game.web())
        // The game page loads the backend's base URL.
        assertEquals(backend.baseUrl, web.lastLoadedUrl)
        // The user name appears once the profile reply arrives.
        waitUntil { game.findViewById<TextView>(R.id.tv_name).text.toString() == "小明" }
        game.findViewById<View>(R.id.view_user_info).performClick()
        assertEquals(MyPersonalActivity::class.java.name, shadowOf(game).nextStartedActivity.component?.className)

        // The token goes only to a page of the game's own origin.
        val js = web.getJavascriptInterface("androidObject") as MainActivity.JsBridge
        // For the game's own origin getToken answers JSON with token, userId and visitorFlag.
        val token = JsonParser.parseString(js.getToken()).asJsonObject
        assertEquals(UserSession.token, token["token"].asString)
        assertEquals(1001, token["userId"].asInt)
        assertFalse(token["visitorFlag"].asBoolean)
        // Swapping the host for localhost gives another origin, so getToken answers an empty
        // string; the original URL is loaded again for the next steps.
        game.web().loadUrl(backend.baseUrl.replace("127.0.0.1", "localhost"))
        assertEquals("", js.getToken())
        game.web().loadUrl(backend.baseUrl)

        // Parent lock: quitting empties it, a short code is refused, four digits go back to the page and the dialog empties.
        js.awakenLock()
        val lock = ShadowDialog.getLatestDialog()
        assertTrue(lock.isShowing)
        val input = lock.findViewById<EditText>(R.id.captcha_input_view)
        // Quitting with text typed clears the input and closes the dialog.
        input.setText("9")
        lock.findViewById<View>(R.id.stv_quit).performClick()
        assertFalse(lock.isShowing)
        assertEquals("", input.text.toString())
        js.awakenLock()
        // Two digits are refused with a prompt and the dialog stays open.
        input.setText("12")
        lock.findViewById<View>(R.id.stv_back_to_verify).performClick()
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast())
        assertTrue(lock.isShowing)
        // Four digits reach the page through a javascript: URL, and the dialog closes and empties.
        input.setText("1234")
        lock.findViewById<View>(R.id.stv_back_to_verify).performClick()
        assertEquals("javascript:window.appSdk.confirmLock(\"1234\")", web.lastLoadedUrl)
        assertFalse(lock.isShowing)
        assertEquals("", input.text.toString())

        js.goUserCenter()
        assertEquals(MyPersonalActivity::class.java.name, shadowOf(game).nextStartedActivity.component?.className)

        // Back once warns, twice in a row leaves.
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        // The first back press is consumed and only warns.
        assertTrue(game.dispatchKeyEvent(back))
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast())
        assertFalse(game.isFinishing)
        game.dispatchKeyEvent(back)
        assertTrue(game.isFinishing)

        // goLogin ends the session and returns to the start.
        val again = open()
        (shadowOf(again.web()).getJavascriptInterface("androidObject") as MainActivity.JsBridge).goLogin()
        // goLogin on a fresh screen finishes it, clears the token and starts SplashActivity.
        assertTrue(again.isFinishing)
        assertNull(UserSession.token)
        assertEquals(SplashActivity::class.java.name, shadowOf(again).nextStartedActivity.component?.className)
    }
}
