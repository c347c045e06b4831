package app.soe

import java.io.ByteArrayOutputStream

/**
 * WAV (RIFF/PCM) 编码工具。
 */
object WavEncoder {

    /**
     * 把 16-bit PCM 字节数据编码为标准 WAV 字节数组（RIFF/PCM 文件）。
     *
     * @param pcm 16-bit signed PCM 数据
     * @param sampleRate 采样率（默认 16000）
     * @param channels 声道数（默认 1）
     * @param bitsPerSample 位深（PCM 16 默认）
     */
    fun encodeWav(pcm: ByteArray, sampleRate: Int = 16000, channels: Int = 1, bitsPerSample: Int = 16): ByteArray {
        // With the defaults (16000 Hz, mono, 16 bit) byteRate is 32000 and blockAlign is 2.
        val byteRate = sampleRate * channels * bitsPerSample / 8
        val blockAlign = channels * bitsPerSample / 8
        val dataSize = pcm.size
        // The header is 44 bytes: 12 for RIFF/size/WAVE, 24 for the fmt chunk and 8 for the data
        // chunk header.
        val bos = ByteArrayOutputStream(44 + dataSize)
        // RIFF 头
        bos.write("RIFF".toByteArray())
        // The RIFF size counts everything after this field: 4 for "WAVE", 24 for fmt, 8 for the
        // data header, plus the samples.
        bos.write(intToLeBytes(36 + dataSize))
        bos.write("WAVE".toByteArray())
        // fmt chunk
        bos.write("fmt ".toByteArray())
        // A plain PCM fmt body is 16 bytes long.
        bos.write(intToLeBytes(16))
        bos.write(shortToLeBytes(1)) // audio format: PCM
        bos.write(shortToLeBytes(channels))
        bos.write(intToLeBytes(sampleRate))
        bos.write(intToLeBytes(byteRate))
        bos.write(shortToLeBytes(blockAlign))
        bos.write(shortToLeBytes(bitsPerSample))
        // data chunk
        bos.write("data".toByteArray())
        bos.write(intToLeBytes(dataSize))
        bos.write(pcm)
        return bos.toByteArray()
    }

    /**
     * 把 16-bit signed PCM short 数组转换为低字节在前（little-endian）的字节数组，
     * 只取前 sampleCount 个样本（限制在 0..data.size 内），长度为样本数 * 2。
     */
    fun toPcmBytes(data: ShortArray, sampleCount: Int): ByteArray {
        // A negative count yields an empty array, and a count past the end is cut to data.size.
        val n = sampleCount.coerceIn(0, data.size)
        val out = ByteArray(n * 2)
        for (i in 0 until n) {
            val s = data[i].toInt()
            out[i * 2] = (s and 0xff).toByte()
            // shr keeps the sign, but masking with 0xff keeps just the high byte; for example -2
            // becomes 0xFE, 0xFF.
            out[i * 2 + 1] = ((s shr 8) and 0xff).toByte()
        }
        return out
    }

    private fun intToLeBytes(v: Int): ByteArray = byteArrayOf(
        (v and 0xff).toByte(),
        ((v shr 8) and 0xff).toByte(),
        ((v shr 16) and 0xff).toByte(),
        ((v shr 24) and 0xff).toByte()
    )

    private fun shortToLeBytes(v: Int): ByteArray = byteArrayOf(
        (v and 0xff).toByte(),
        ((v shr 8) and 0xff).toByte()
    )
}
