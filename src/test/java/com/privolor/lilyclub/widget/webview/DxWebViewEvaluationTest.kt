/*
 * Drives speaking evaluation through the web view's audioObject JavaScript interface the way the
 * page would, and checks what comes back through evaluated window.appSdk calls. Each test starts
 * from openPage, which installs a fake microphone source, grants recording permission, logs in to
 * the test backend and builds the activity, in that order. As a result the activity starts with a
 * session and a microphone it can read. awaitCall reads replies from the shadowed web view's last
 * evaluated script. The volume icon's visibility shows whether recording is under way. The last
 * test calls the evaluation helper directly to reach a stop that discards the recording.
 */
package com.privolor.lilyclub.widget.webview

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.ImageView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.privolor.lilyclub.R
import com.privolor.lilyclub.audio.OralEvaluationHelper
import com.privolor.lilyclub.bean.JsCallBackBean
import com.privolor.lilyclub.ui.HomeWebActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowWebView
import support.TestBackend
import support.TestBackend.waitUntil
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.sin

/** Speaking evaluation from the page's side: the page's audioObject calls, answered through window.appSdk.<name>(json). */
@RunWith(RobolectricTestRunner::class)
class DxWebViewEvaluationTest {

    /**
     * Counts microphone reads. It is atomic because the recording thread increments it while the
     * test thread polls it in waitUntil.
     */
    private val reads = AtomicInteger()
    private lateinit var activity: HomeWebActivity
    private lateinit var web: ShadowWebView
    private lateinit var page: DxWebView.RecordJsInterface

    @Before
    fun openPage() {
        // The shadowed microphone gives 40 ms of a 220 Hz tone every 40 ms.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                Thread.sleep(40)
                // Each read fills the whole requested slice with a 3000-amplitude 220 Hz sine at a
                // 16 kHz sample rate. The wave starts again at phase zero on every read because i
                // counts from the slice's start.
                for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = (3000 * sin(2 * PI * 220 * i / 16_000)).toInt().toShort()
                reads.incrementAndGet()
                return sizeInShorts
            }
        })
        // Granted before the activity is built, so permission is already in place when recording
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        TestBackend.login()
        activity = Robolectric.buildActivity(
            HomeWebActivity::class.java, Intent().putExtra("home_web_url", "https://h5.lilyclub.test/level/1")
        ).setup().get()
        val webView = activity.findViewById<DxWebView>(R.id.web_view)
        web = shadowOf(webView)
        // The object registered under audioObject. The tests call its methods where the page
        // would.
        page = web.getJavascriptInterface("audioObject") as DxWebView.RecordJsInterface
    }

    @After
    fun closePage() {
        // Removes the tone source so that microphones in later tests do not keep reading it.
        ShadowAudioRecord.clearSource()
    }

    /** Waits for the page's window.appSdk.<name> to be called and gives its argument as JSON. */
    private fun awaitCall(name: String): JsonObject {
        val prefix = "window.appSdk.$name("
        waitUntil { web.lastEvaluatedJavascript?.startsWith(prefix) == true }
        // The argument is a JSON string literal that holds JSON. It is parsed twice: first to
        // unquote it, then to read the object inside.
        val arg = web.lastEvaluatedJavascript.removePrefix(prefix).removeSuffix(")")
        return JsonParser.parseString(JsonParser.parseString(arg).asString).asJsonObject
    }

    @Test
    fun pageRecordingIsScoredAndItsAudioUploaded() {
        val volume = activity.findViewById<ImageView>(R.id.iv_volume)

        page.recordPrepare("""{"mode":"paragraph","text":"Good morning","audioFileName":"story1","ScoreCoeff":1.0}""")

        val prepared = awaitCall("recordPrepare")
        assertTrue(prepared.toString(), prepared["status"].asBoolean)
        assertEquals(View.VISIBLE, volume.visibility)
        // At 40 ms per read, 15 reads give about 600 ms of tone before the stop.
        waitUntil { reads.get() >= 15 }

        page.recordStop()

        val reply = awaitCall("recordStop")
        assertTrue(reply.toString(), reply["status"].asBoolean)
        // data is itself a JSON string, so it is parsed again to reach the result.
        val result = JsonParser.parseString(reply["data"].asString).asJsonObject
        assertEquals(listOf("Good", "morning"), result["Words"].asJsonArray.map { it.asJsonObject["Word"].asString })
        assertTrue(result["SuggestedScore"].asDouble > 0)
        val url = result["AudioUrl"].asString
        // The uploaded name contains the audioFileName given to recordPrepare, followed by a dash.
        assertTrue(url, url.contains("story1-") && url.endsWith(".wav"))
        val wav = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }
        assertEquals("RIFF", String(wav, 0, 4))
        // The file is longer than the 44-byte WAV header, so recorded samples were uploaded too.
        assertTrue(wav.size > 44)
        assertEquals(View.GONE, volume.visibility)
    }

    @Test
    fun paragraphWithoutTextGetsTheServiceRefusal() {
        page.recordPrepare("""{"mode":"paragraph","text":"","audioFileName":"story1","ScoreCoeff":1.0}""")

        // After the start callback, the service's refusal reaches the page through it, with its meaning.
        waitUntil { web.lastEvaluatedJavascript?.contains("ref_text 无效或为空") == true }
        // Once the refusal text has arrived, the last recordPrepare call carries status false.
        assertFalse(awaitCall("recordPrepare")["status"].asBoolean)
        assertEquals(View.GONE, activity.findViewById<ImageView>(R.id.iv_volume).visibility)
    }

    @Test
    fun cancelTellsThePageAndALaterStopFailsAtOnce() {
        page.recordPrepare("""{"mode":"free","text":null,"audioFileName":"story1","ScoreCoeff":1.0}""")
        assertTrue(awaitCall("recordPrepare")["status"].asBoolean)

        page.recordCancel()

        // Cancel is answered by a call with no argument, so it is matched whole rather than
        // through awaitCall.
        waitUntil { web.lastEvaluatedJavascript == "window.appSdk.recordCancel()" }
        assertEquals(View.GONE, activity.findViewById<ImageView>(R.id.iv_volume).visibility)
        page.recordStop()
        // The recording is already cancelled, so the stop is refused at once and carries no score.
        assertFalse(awaitCall("recordStop")["status"].asBoolean)
    }

    @Test
    fun aStopThatDropsTheRecordingIsStillAnswered() {
        // Built directly on the activity's web view, so its callbacks can be captured without the
        // page.
        val helper = OralEvaluationHelper(activity, activity.findViewById(R.id.web_view))
        var stopped: JsCallBackBean? = null
        // The values match the recordPrepare fields: text, file name, mode and coefficient, plus a
        // null last argument. The start callback is ignored.
        helper.onRecordStart("Good morning", "story1", "paragraph", 1.0, null) {}
        waitUntil { reads.get() >= 15 }

        // true makes the stop discard the recording. The callback is still expected, with status
        // false and the cancellation message.
        helper.onStop(true) { stopped = it }

        waitUntil { stopped != null }
        assertEquals(JsCallBackBean(false, "评测已取消"), stopped)
    }
}
