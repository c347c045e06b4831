/*
 * Runs the speech evaluation SDK against a local SoeServer, whose address replaces the SDK's
 * through a system property for each test. The server's key lookup knows only secret id sid with
 * key skey, so each test chooses acceptance or refusal through the key it configures. Results
 * keeps the first onFinish or onError and opens a latch the test waits on. RecordStops counts
 * onStopRecord calls on a semaphore. The tests cover evaluation of a recorded file, live
 * evaluation from the shadowed AudioRecord, and stop, cancel and release of a running evaluation.
 */
package com.tencent.cloud.soe

import app.soe.WavEncoder
import com.privolor.lilyclub.audio.SoeResultParser
import com.tencent.cloud.soe.audio.data.TAIDataSource
import com.tencent.cloud.soe.auth.AbsCredentialProvider
import com.tencent.cloud.soe.entity.ClientException
import com.tencent.cloud.soe.entity.ClientExceptionType
import com.tencent.cloud.soe.entity.HttpConfig
import com.tencent.cloud.soe.entity.OralEvaluationRequest
import com.tencent.cloud.soe.entity.ServerException
import com.tencent.cloud.soe.entity.TAIConfig
import com.tencent.cloud.soe.entity.UserInfo
import com.tencent.cloud.soe.listener.OralEvaluationStateListener
import com.tencent.cloud.soe.listener.TAIListener
import com.tencent.cloud.soe.task.TaskManager
import com.tencent.cloud.soe.task.net.WebsocketParamUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord
import soeserver.SoeServer
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.TreeMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class SoeEvaluationTest {

    /**
     * The lookup knows only sid, with key skey. Any other id gets null.
     */
    private val server = SoeServer { if (it == "sid") "skey" else null }
    /**
     * Holds the property's value from before setUp, as returned by setProperty.
     */
    private var previousUrl: String? = null

    /** Keeps the first end the SDK reports: a result or an error. */
    private class Results : TAIListener {
        val done = CountDownLatch(1)
        @Volatile var finish: String? = null
        @Volatile var clientError: ClientException? = null
        @Volatile var serverError: ServerException? = null

        override fun onVad() {}
        override fun onVolumeDb(volume: Float) {}
        override fun onMessage(result: String?) {}
        override fun onError(request: OralEvaluationRequest?, clientException: ClientException?, serverException: ServerException?, response: String?) {
            // The latch counts one end only. Once it is down, later callbacks leave the recorded
            // end unchanged.
            if (done.count == 0L) return
            clientError = clientException
            serverError = serverException
            done.countDown()
        }
        override fun onFinish(result: String?) {
            if (done.count == 0L) return
            finish = result
            done.countDown()
        }
    }

    @Before
    fun setUp() {
        // Points the SDK at the local server for this test and keeps the earlier value for
        // tearDown.
        previousUrl = System.setProperty(WebsocketParamUtils.SERVER_URL_PROPERTY, server.url)
    }

    @After
    fun tearDown() {
        // Restores the earlier address only when there was one.
        previousUrl?.let { System.setProperty(WebsocketParamUtils.SERVER_URL_PROPERTY, it) }
        server.close()
    }

    @Test
    fun recordFileIsEvaluatedAfterAnUnreachableService() {
        // 1 s of a tone, then 0.5 s of silence, saved as a WAV file.
        val samples = ShortArray(24_000) { if (it < 16_000) (3000 * sin(2 * PI * 220 * it / 16_000)).toInt().toShort() else 0 }
        // Written through WavEncoder, so the request below carries a whole WAV file, header
        // included.
        val file = File.createTempFile("speech", ".wav").apply {
            writeBytes(WavEncoder.encodeWav(WavEncoder.toPcmBytes(samples, samples.size)))
            deleteOnExit()
        }
        // A TreeMap keeps the parameters sorted by name. The same request object is sent twice
        // below.
        val request = OralEvaluationRequest(TreeMap<String, Any>(mapOf("ref_text" to "Good morning!", "voice_format" to 1, "score_coeff" to "1.0")))
        request.recordFileAudioData = file.readBytes()
        // The provider returns skey, the key the server holds for sid, so the second attempt is
        // signed with the key the server expects.
        val manager = TaskManager(UserInfo(1, "sid", "token"), HttpConfig(5000, 5000), object : AbsCredentialProvider() {
            override fun getSecretKey() = "skey"
        })
        // No service listens: the failed connection reaches onError and ends its task.
        val unreachable = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { "ws://${it.inetAddress.hostAddress}:${it.localPort}" }
        System.setProperty(WebsocketParamUtils.SERVER_URL_PROPERTY, unreachable)
        val failed = Results()
        manager.startRecordFileOralEvaluation(request, failed)
        // Waits at most 10 s. false would mean neither onError nor onFinish arrived.
        assertTrue(failed.done.await(10, TimeUnit.SECONDS))
        // The failure comes as a client-side network error, not as a server error.
        assertEquals(ClientExceptionType.WEBSOCKET_NETWORK_FAILED.code, failed.clientError!!.code)

        // The next evaluation on the same manager runs, with its request signed for the service.
        System.setProperty(WebsocketParamUtils.SERVER_URL_PROPERTY, server.url)
        val results = Results()
        // Same manager and same request, now pointed at the working server. The earlier failed
        // task must not hold this one back.
        manager.startRecordFileOralEvaluation(request, results)

        assertTrue(results.done.await(10, TimeUnit.SECONDS))
        manager.release()
        val ret = SoeResultParser.parse(results.finish)!!
        assertEquals("Finished", ret.status)
        // Only the two words of ref_text are expected; the trailing punctuation does not count as
        // a word.
        assertEquals(listOf("Good", "morning"), ret.words.map { it.word })
    }

    @Test
    fun refusedSignatureReachesOnError() {
        // The shadowed microphone gives 40 ms of silence every 40 ms, as a real one would.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                Thread.sleep(40)
                return sizeInShorts
            }
        })
        // Signs with a key other than the skey the server holds for sid, so the refusal comes from
        // the server side.
        val config = TAIConfig.Builder().appID(1).secretID("sid").secretKey("wrong").token("token")
            .apiParams(TreeMap<String, Any>(mapOf("ref_text" to "hello", "eval_mode" to 2)))
            .enableVAD(true).vadInterval(5000L).vadDBThreshold(20).stopOnVadDetected(false)
            .dataSource(TAIDataSource(true)).connectTimeout(5000).build()
        val controller = TAIOralController(config)
        val results = Results()

        controller.startOralEvaluation(results, object : OralEvaluationStateListener {
            override fun onStartRecord(request: OralEvaluationRequest?) {}
            override fun onStopRecord(request: OralEvaluationRequest?) {}
            override fun onAudioData(buffer: ShortArray?, length: Int) {}
        })

        assertTrue(results.done.await(10, TimeUnit.SECONDS))
        controller.release()
        // A refusal arrives as a ServerException, and no result is delivered.
        assertNotNull(results.serverError)
        assertEquals(null, results.finish)
    }

    /** A live evaluation signed for the service; each microphone read takes 40 ms and gives what [fill] writes. */
    private fun liveController(fill: (ShortArray, Int, Int) -> Unit): TAIOralController {
        // Each call replaces the microphone source for the rest of the test. fill runs inside each
        // read, after the 40 ms pause.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                Thread.sleep(40)
                fill(audioData, offsetInShorts, sizeInShorts)
                return sizeInShorts
            }
        })
        // Signed with skey for sid, so the server accepts it. ref_text is the only API parameter.
        return TAIOralController(TAIConfig.Builder().appID(1).secretID("sid").secretKey("skey").token("token")
            .apiParams(TreeMap<String, Any>(mapOf("ref_text" to "hello"))).dataSource(TAIDataSource(true)).connectTimeout(5000).build())
    }

    /** Counts the recordings that have ended. */
    private class RecordStops : OralEvaluationStateListener {
        /**
         * Starts with zero permits. Each onStopRecord adds one and each tryAcquire in a test takes
         * one, so every phase must produce its own stop.
         */
        val stops = Semaphore(0)
        override fun onStartRecord(request: OralEvaluationRequest?) {}
        override fun onStopRecord(request: OralEvaluationRequest?) = stops.release()
        override fun onAudioData(buffer: ShortArray?, length: Int) {}
    }

    @Test
    fun sliceRecordedAsTheStopComesIsScored() {
        // A second of silence, the socket open by then; the read during which the evaluation is
        // stopped gives 40 ms of a tone, the last slice recorded. Mode 0 runs OralEvaluationTask.
        var reads = 0
        // lateinit because the read callback calls the controller that it is passed in to build.
        lateinit var controller: TAIOralController
        controller = liveController { audio, offset, size ->
            if (++reads == 25) {
                controller.stopOralEvaluation()
                for (i in 0 until size) audio[offset + i] = (3000 * sin(2 * PI * 220 * i / 16_000)).toInt().toShort()
            }
        }
        val results = Results()
        // SELECT_MODE is static and shared by every controller. It is reset to 1 in finally so
        // that later tests run in that mode.
        TAIOralController.SELECT_MODE = 0
        try {
            controller.startOralEvaluation(results, RecordStops())
            assertTrue(results.done.await(10, TimeUnit.SECONDS))
        } finally {
            TAIOralController.SELECT_MODE = 1
            controller.release()
        }
        // Positive pronunciation accuracy shows that the last slice, the only one with tone,
        // reached the server.
        assertTrue(results.finish, SoeResultParser.parse(results.finish)!!.pronAccuracy > 0)
    }

    @Test
    fun liveEvaluationIsStoppedCancelledAndReleased() {
        val controller = liveController { _, _, _ -> }
        val state = RecordStops()

        val results = Results()
        controller.startOralEvaluation(results, state)
        // Stopping right after start still ends with a Finished result and one recording stop.
        assertTrue(controller.stopOralEvaluation())
        assertTrue(results.done.await(10, TimeUnit.SECONDS))
        assertEquals("Finished", SoeResultParser.parse(results.finish)!!.status)
        assertTrue(state.stops.tryAcquire(10, TimeUnit.SECONDS))

        // The same controller is reused for a new evaluation after the first one has finished.
        controller.startOralEvaluation(Results(), state)
        // A cancelled evaluation still reports its recording stop, which the next line takes from
        // the semaphore.
        assertTrue(controller.cancelOralEvaluation())
        assertTrue(state.stops.tryAcquire(10, TimeUnit.SECONDS))

        // Releasing the controller ends the evaluation still running: its recording stops.
        controller.startOralEvaluation(Results(), state)
        controller.release()
        assertTrue(state.stops.tryAcquire(10, TimeUnit.SECONDS))
    }
}
