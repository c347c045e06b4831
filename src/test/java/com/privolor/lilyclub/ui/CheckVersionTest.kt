/*
 * Sets the installed versionName through Robolectric's package manager, logs in and taps the
 * check-version row, then reads the dialog or toast that follows. The backend offers 1.0.0, so
 * 0.9.0 gets the update prompt, 1.0.0 gets the up-to-date toast and 1.0.10 gets neither.
 */
package com.privolor.lilyclub.ui

import android.os.Looper
import android.view.View
import com.privolor.lilyclub.R
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import support.TestBackend

/** "Check version" in the personal centre against the backend, whose data file offers version 1.0.0. */
@RunWith(RobolectricTestRunner::class)
class CheckVersionTest {

    /**
     * Counts version-check GETs in the backend's request log.
     */
    private fun versionRequests() = TestBackend.backend.log.count { it == "GET /api/cmscore/equipment/v/up" }

    /** Installs the app as [installed], opens the personal centre and taps "check version". */
    private fun checkVersion(installed: String) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = installed
        TestBackend.login()
        Robolectric.buildActivity(MyPersonalActivity::class.java).setup().get()
            .findViewById<View>(R.id.rl_check_version).performClick()
    }

    @Test
    fun newerServerVersionShowsTheUpdatePrompt() {
        checkVersion("0.9.0")
        TestBackend.waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.contains("1.0.0"))
    }

    @Test
    fun sameVersionIsUpToDate() {
        checkVersion("1.0.0")
        TestBackend.waitUntil { ShadowToast.getTextOfLatestToast() == "已是最新版本" }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun olderServerVersionIsNotOffered() {
        val before = versionRequests()
        // 1.0.10 counts as newer than 1.0.0 only when the parts compare as numbers; no prompt is
        // expected.
        checkVersion("1.0.10")
        // The screen's own request, then the update check's; once that call is done, its reply is on the main looper.
        TestBackend.waitUntil { versionRequests() == before + 2 && e2.b.client.dispatcher.runningCallsCount() == 0 }
        // Runs the queued reply handling, so any prompt would already be showing before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
