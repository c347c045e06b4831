// Stand-in for the speech-evaluation web socket service: checks the signed URL, scores the received audio.
package soeserver

import com.google.gson.Gson
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString
import java.io.Closeable
import java.net.InetAddress
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.log10
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Listens on the loopback address at an ephemeral port; [url] is the base address the SDK takes from
 * its server-address property. A connection is served when its signature matches the secret key that
 * [secretKeyOf] gives for its secret id; otherwise the service answers code 4002 and closes. A
 * paragraph-mode request (eval_mode 2) without its reference text is answered with code 4102.
 */
class SoeServer(private val secretKeyOf: (String) -> String?) : Closeable {

    private val server = MockWebServer()
    private val gson = Gson()

    val url: String

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val httpUrl = request.requestUrl
                if (httpUrl == null || !httpUrl.encodedPath.startsWith("/soe/api/")) return MockResponse().setResponseCode(404)
                val params = httpUrl.queryParameterNames.sorted()
                    .filter { it != "signature" }
                    .associateWith { httpUrl.queryParameter(it) ?: "" }
                val source = request.headers["Host"] + httpUrl.encodedPath + "?" +
                    params.entries.joinToString("&") { "${it.key}=${it.value}" }
                val key = params["secretid"]?.let(secretKeyOf)
                val accepted = key != null && sign(source, key) == httpUrl.queryParameter("signature")
                return MockResponse().withWebSocketUpgrade(Session(params, accepted))
            }
        }
        val loopback = InetAddress.getLoopbackAddress()
        server.start(loopback, 0)
        url = "ws://${loopback.hostAddress}:${server.port}"
    }

    override fun close() = server.shutdown()

    private fun sign(source: String, key: String): String {
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(key.toByteArray(), "HmacSHA1"))
        return Base64.getEncoder().encodeToString(mac.doFinal(source.toByteArray()))
    }

    /** One evaluation: collects the audio frames and answers the end message with the scores. */
    private inner class Session(private val params: Map<String, String>, private val accepted: Boolean) : WebSocketListener() {
        private val audio = Buffer()
        private var answered = false
        /** The code and message that refuse this connection, if any. */
        private val refusal = when {
            !accepted -> 4002 to "signature check failed"
            params["eval_mode"] == "2" && params["ref_text"].isNullOrEmpty() -> 4102 to "ref_text is required in paragraph mode"
            else -> null
        }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            refusal?.let { (code, message) ->
                webSocket.send(reply(code, message, 0, null))
                webSocket.close(1000, message)
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            if (refusal == null) audio.write(bytes)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (refusal != null || answered || !text.contains("\"end\"")) return
            answered = true
            webSocket.send(reply(0, "success", 1, evaluate(samples(audio.readByteArray()))))
            webSocket.close(1000, "evaluation finished")
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        private fun reply(code: Int, message: String, final: Int, result: Any?): String = gson.toJson(
            mapOf("code" to code, "message" to message, "voice_id" to params["voice_id"], "final" to final, "result" to result)
        )

        /** 16-bit little-endian samples; a WAV file's header is skipped. */
        private fun samples(data: ByteArray): ShortArray {
            var start = 0
            if (data.size > 12 && String(data, 0, 4) == "RIFF" && String(data, 8, 4) == "WAVE") {
                start = (12 until data.size - 8).firstOrNull { String(data, it, 4) == "data" }?.plus(8) ?: data.size
            }
            return ShortArray((data.size - start) / 2) {
                ((data[start + it * 2].toInt() and 0xff) or (data[start + it * 2 + 1].toInt() shl 8)).toShort()
            }
        }

        /**
         * Splits the audio into 20 ms frames, voiced when louder than [VOICE_DB]. The reference
         * words share the stretch from the first to the last voiced frame. A word's accuracy is the
         * voiced share of its part times its loudness against [FULL_DB]; it counts as read when at
         * least half its part is voiced and the part lasts [MIN_WORD_MS]. Fluency is the voiced
         * share of the whole stretch.
         */
        private fun evaluate(samples: ShortArray): Map<String, Any> {
            // Scores come from loudness and timing alone: nothing here recognizes the speech, so
            // any loud enough audio passes as the reference text. Tencent Cloud's service instead
            // judges the pronunciation against that text.
            val frames = samples.size / FRAME
            val db = DoubleArray(frames) { f ->
                var sum = 0.0
                for (i in f * FRAME until (f + 1) * FRAME) sum += samples[i].toDouble() * samples[i]
                10 * log10(sum / FRAME + 1)
            }
            val voiced = BooleanArray(frames) { db[it] >= VOICE_DB }
            val first = voiced.indexOfFirst { it }
            val last = voiced.indexOfLast { it }
            val start = maxOf(first, 0)
            val span = if (first < 0) 0 else last - first + 1
            val fluency = if (span == 0) 0.0 else voiced.count { it } / span.toDouble()
            val refWords = (params["ref_text"] ?: "").split(Regex("\\s+"))
                .map { it.trim { c -> !c.isLetterOrDigit() && c != '\'' } }
                .filter { it.isNotEmpty() }
            val words = refWords.mapIndexed { i, word ->
                val part = (start + span * i / refWords.size) until (start + span * (i + 1) / refWords.size)
                val loud = part.filter { voiced[it] }
                val share = if (part.isEmpty()) 0.0 else loud.size / part.count().toDouble()
                val accuracy = if (loud.isEmpty()) 0.0 else share * min(1.0, loud.sumOf { db[it] } / loud.size / FULL_DB) * 100
                val read = share >= 0.5 && part.count() * FRAME_MS >= MIN_WORD_MS
                mapOf(
                    "MemBeginTime" to part.first * FRAME_MS, "MemEndTime" to (part.last + 1) * FRAME_MS,
                    "PronAccuracy" to round(accuracy), "PronFluency" to round(share),
                    "Word" to word, "ReferenceWord" to word, "MatchTag" to if (read) 0 else 2, "KeywordTag" to 0
                )
            }
            val accuracy = if (refWords.isEmpty()) fluency * 100 else words.sumOf { it["PronAccuracy"] as Double } / words.size
            val completion = if (refWords.isEmpty()) (if (span > 0) 1.0 else 0.0)
            else words.count { it["MatchTag"] == 0 } / words.size.toDouble()
            val coeff = params["score_coeff"]?.toDoubleOrNull() ?: 1.0
            return mapOf(
                "SentenceId" to 0, "Words" to words,
                "PronAccuracy" to round(accuracy), "PronFluency" to round(fluency), "PronCompletion" to round(completion),
                "SuggestedScore" to round(min(100.0, accuracy * completion * coeff)),
                "RefTextId" to -1, "KeyWordHits" to emptyList<Int>(), "UnKeyWordHits" to emptyList<Int>()
            )
        }

        private fun round(value: Double) = (value * 100).roundToInt() / 100.0
    }

    private companion object {
        const val FRAME = 320
        const val FRAME_MS = 20
        const val VOICE_DB = 40.0
        const val FULL_DB = 70.0
        const val MIN_WORD_MS = 150
    }
}
