/*
 * Samples the microphone as 16-bit PCM at 40000 Hz and turns each buffer into a whole-number
 * decibel level, which it passes to a callback about every 100 ms. getNoiseLevel runs its loop on
 * the IO dispatcher for as long as the volatile recording flag is true. stop() clears that flag
 * and releases the recorder under the object's lock, which the loop also takes for each read. Only
 * one session runs at a time, because a call made while recording returns at once.
 */
package com.privolor.lilyclub.audio

import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.annotation.MainThread
import androidx.core.content.ContextCompat
import com.core.lib_base.base.BaseApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import utils.Logger
import kotlin.math.log10

/**
 * 用麦克风实时录音监测噪声，得到噪声分贝值
 */
object AudioRecordMonitor {
    /**
     * Created anew for each session in getNoiseLevel and set back to null by releaseRecorder.
     */
    private var recorder: AudioRecord? = null
    /**
     * Volatile so the IO loop sees the false written by stop() from another thread.
     */
    @Volatile
    private var recording = false

    /**
     * Computed once, when the object is first used, for the same rate, channel and encoding that
     * the recorder is built with.
     */
    private val bufferSize =
        AudioRecord.getMinBufferSize(
            40000,
            AudioFormat.CHANNEL_IN_DEFAULT,
            AudioFormat.ENCODING_PCM_16BIT
        )

    /**
     * Null-safe, so a second stop() after the recorder is gone does nothing here.
     */
    private fun releaseRecorder() {
        recorder?.let {
            it.stop()
            it.release()
        }
        recorder = null
    }

    /**
     * Returns without calling callback if a session is already running or RECORD_AUDIO is not
     * granted. Otherwise it suspends until stopped and reports one level per loop.
     */
    suspend fun getNoiseLevel(callback: (level: Int) -> Unit) {
        if (recording) {
            Logger.i("AudioRecordMonitor", "还在录...")
            return
        } else if (ContextCompat.checkSelfPermission(BaseApp.instance, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Logger.e("AudioRecordMonitor", "未授权...")
            return
        }
        // Set before the recorder is built, so a call arriving now takes the early return above.
        recording = true
        recorder = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            40000,
            AudioFormat.CHANNEL_IN_DEFAULT,
            AudioFormat.ENCODING_PCM_16BIT,
            bufferSize
        )

        // Suspends the caller until stop() clears the flag or read throws; a failed read or a
        // cancelled caller gives the microphone back through stop().
        withContext(Dispatchers.IO) {
            recorder?.startRecording()
            // Holds bufferSize shorts, and the read asks for that same count.
            val buffer = ShortArray(bufferSize)
            runCatching {
                while (recording) {
                    // Read under the lock that stop() releases under, so the recorder is not
                    // freed in the middle of a read.
                    val bufferRead = synchronized(AudioRecordMonitor) { recorder!!.read(buffer, 0, bufferSize) }
                    var sumVolume: Long = 0
                    // Each sample is squared as an Int; the largest square, 32768 * 32768 =
                    // 1073741824, still fits in an Int before it is added to the Long sum.
                    buffer.forEach { sumVolume += it * it }
                    // Dividing the sum by the number of shorts read gives the mean square.
                    val meanSquare = sumVolume / bufferRead
                    // toInt runs before the multiply, so levels are multiples of 10: a mean square
                    // of 5000 gives log10(5001) ≈ 3.70, then 3, then 30.
                    val noisedb = log10(1.0 + meanSquare).toInt() * 10
                    Logger.i(
                        "AudioRecordMonitor",
                        "$meanSquare:分贝值:$noisedb thread:${Thread.currentThread().name}"
                    )
                    // Invoked on the IO dispatcher thread, not the main thread.
                    callback(noisedb)
                    delay(100)
                }
            }.onFailure {
                // Calls stop only when the flag is still set, so a session that stop() already
                // ended is not released twice.
                if (recording) stop()
                delay(100)
                Logger.i("AudioRecordMonitor", "出错了... ${it.message}")
            }
        }
    }

    @MainThread
    fun stop() {
        // Cleared before the lock is taken, so the loop ends after its current read and delay.
        recording = false
        synchronized(this) { releaseRecorder() }
    }
}
