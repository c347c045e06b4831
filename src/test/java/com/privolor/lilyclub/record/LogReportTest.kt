/*
 * Drives real activities under Robolectric and reads what reached the test backend's collected log
 * posts. posted() flattens every post into pipe-split entries, adds the post's uid as a fourth
 * field and drops entries stamped before the test began, so earlier tests' posts don't interfere.
 * Reports go out from background threads, so each check polls with waitUntil.
 */
package com.privolor.lilyclub.record

import android.Manifest.permission.RECORD_AUDIO
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.privolor.lilyclub.R
import com.privolor.lilyclub.ui.HomeActivity
import com.privolor.lilyclub.ui.HomeWebActivity
import com.privolor.lilyclub.ui.LoginActivity
import com.privolor.lilyclub.ui.MyPersonalActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import session.UserSession
import support.TestBackend
import support.TestBackend.backend
import support.TestBackend.waitUntil

/** What RecordLogReportManager posts to the log URL, as the backend stand-in receives it. */
@RunWith(RobolectricTestRunner::class)
class LogReportTest {

    /** Entries posted since this test began, as (type, value, millis), with each post's uid. */
    private val start = System.currentTimeMillis()
    /**
     * An entry "record-start|ok|5000" in a post with uid 1002 becomes [record-start, ok, 5000,
     * 1002]; a post without uid gives an empty fourth field.
     */
    private fun posted() = backend.collected.toList().flatMap { post ->
        post.getAsJsonArray("context").map { it.asString.split('|') + post["uid"]?.asString.orEmpty() }
    }.filter { it[2].toLong() >= start }
    /**
     * Waits until a matching entry exists, then returns the first match so its uid can be read.
     */
    private fun awaitEntry(type: String, value: String) =
        waitUntil { posted().any { it[0] == type && it[1] == value } }.let { posted().first { it[0] == type && it[1] == value } }

    @Test
    fun appStatePermissionsNetworkIpAndRecordLogsArePosted() {
        // Logging in on the login screen opens Home; the switch between the two is no app state.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup()
        with(login.get()) {
            findViewById<TextView>(R.id.tv_password_login).performClick()
            findViewById<EditText>(R.id.et_phone).setText("13800000002")
            findViewById<EditText>(R.id.et_password).setText(TestBackend.PASSWORD)
            findViewById<CheckBox>(R.id.cb_agree).isChecked = true
            // Password login with the agreement box ticked; the screen finishing marks a
            // successful login.
            findViewById<View>(R.id.btn_login).performClick()
            waitUntil { isFinishing }
        }
        // Home is built from the intent the login screen started, as in the real flow.
        val home = Robolectric.buildActivity(HomeActivity::class.java, shadowOf(login.get()).nextStartedActivity).setup()
        login.pause().stop().destroy()

        // Leaving the app and coming back is posted once each, the foreground with the next batch
        // (batches go out on their own threads, so they may arrive in either order).
        home.pause().stop()
        home.restart().resume()
        home.pause().stop()
        val states = { posted().filter { it[0].startsWith("app-") } }
        // Two backgrounds and the one foreground between them; sorting makes arrival order
        // irrelevant.
        waitUntil { states().size >= 3 }
        assertEquals(listOf("app-DidEnterBackground", "app-DidEnterBackground", "app-DidEnterForeground"), states().map { it[0] }.sorted())
        // Every state entry carries uid 1002, the user logged in above.
        assertEquals(listOf("1002"), states().map { it[3] }.distinct())

        // Permission answers given on the web page's microphone request.
        val app = RuntimeEnvironment.getApplication()
        val page = Robolectric.buildActivity(HomeWebActivity::class.java,
            Intent(app, HomeWebActivity::class.java).putExtra("home_web_url", backend.baseUrl + "level?level=2")).setup().get()
        // A denial and then a grant on the same request each post their own entry.
        page.onRequestPermissionsResult(10001, arrayOf(RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_DENIED))
        awaitEntry("permission-microphone", "拒绝-麦克风")
        page.onRequestPermissionsResult(10001, arrayOf(RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED))
        awaitEntry("permission-microphone", "允许-麦克风")

        // Opening the personal centre reports the address its host name resolves to (the test hosts file).
        Robolectric.buildActivity(MyPersonalActivity::class.java).setup()
        awaitEntry("network-ip", "vod-oss-bj.media.example->127.0.0.1")

        // Record logs wait for a flushing one and then go together; without a session no uid is sent.
        UserSession.logout()
        RecordLogReportManager.log("start", "success-H5调用录音开始")
        // The 300 ms pause gives an early post time to arrive, so its absence means something.
        Thread.sleep(300)
        assertTrue(posted().none { it[0] == "record-start" })
        // After this call with true, both held record entries are expected to post.
        RecordLogReportManager.log("sdkinit", "fail-key", true)
        // The empty uid shows the logout took effect before the batch was sent.
        assertEquals("", awaitEntry("record-start", "success-H5调用录音开始")[3])
        awaitEntry("record-sdkinit", "fail-key")
    }
}
