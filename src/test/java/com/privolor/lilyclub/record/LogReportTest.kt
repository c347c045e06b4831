package com.privolor.lilyclub.record

import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import com.privolor.lilyclub.ui.HomeWebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import session.UserSession
import support.TestBackend
import support.TestBackend.backend
import support.TestBackend.waitUntil

/** Job 23: what RecordLogReportManager posts to the log URL, as the backend stand-in receives it. */
@RunWith(RobolectricTestRunner::class)
class LogReportTest {

    /** Entries posted since this test began, as (type, value, millis), with each post's uid. */
    private val start = System.currentTimeMillis()
    private fun posted() = backend.collected.toList().flatMap { post ->
        post.getAsJsonArray("context").map { it.asString.split('|') + post["uid"]?.asString.orEmpty() }
    }.filter { it[2].toLong() >= start }
    private fun awaitEntry(type: String, value: String) =
        waitUntil { posted().any { it[0] == type && it[1] == value } }.let { posted().first { it[0] == type && it[1] == value } }

    @Test
    fun appStatePermissionsNetworkIpAndRecordLogsArePosted() {
        // Going to the background and back counts only while someone is logged in.
        fun cycle() = Robolectric.buildActivity(Activity::class.java).setup().pause().stop()
        cycle()
        val loggedIn = System.currentTimeMillis()
        TestBackend.login()
        cycle()
        awaitEntry("app-DidEnterBackground", "已经从前台进入后台")
        val fore = posted().filter { it[0] == "app-DidEnterForeground" }
        assertEquals(1, fore.size)
        assertTrue(fore[0][2].toLong() >= loggedIn)
        assertEquals("1001", fore[0][3])

        // Permission answers given on the web page's microphone request.
        val app = RuntimeEnvironment.getApplication()
        val page = Robolectric.buildActivity(HomeWebActivity::class.java,
            Intent(app, HomeWebActivity::class.java).putExtra("home_web_url", backend.baseUrl + "level?level=2")).setup().get()
        page.onRequestPermissionsResult(10001, arrayOf(RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_DENIED))
        awaitEntry("permission-microphone", "拒绝-麦克风")
        page.onRequestPermissionsResult(10001, arrayOf(RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED))
        awaitEntry("permission-microphone", "允许-麦克风")

        RecordLogReportManager.reportNetworkIp("vod-oss-bj.media.example", "10.2.3.4")
        awaitEntry("network-ip", "vod-oss-bj.media.example->10.2.3.4")

        // Record logs wait for a flushing one and then go together; without a session no uid is sent.
        UserSession.logout()
        RecordLogReportManager.log("start", "success-H5调用录音开始")
        Thread.sleep(300)
        assertTrue(posted().none { it[0] == "record-start" })
        RecordLogReportManager.log("sdkinit", "fail-key", true)
        assertEquals("", awaitEntry("record-start", "success-H5调用录音开始")[3])
        awaitEntry("record-sdkinit", "fail-key")
    }
}
