package ai.quatalia.client

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt

/**
 * Pure helpers for push-to-talk audio: encoding clips of up to 15 seconds as mono 16-kilohertz PCM16 WAVE data, and
 * measuring block levels.
 */
object Wav {
    const val SAMPLE_RATE = 16_000
    const val MAX_SECONDS = 15
    /**
     * 16000 × 15 = 240000 samples, which is 480000 data bytes.
     */
    const val MAX_SAMPLES = SAMPLE_RATE * MAX_SECONDS
    const val MIN_SAMPLES = SAMPLE_RATE * 3 / 10 // 0.3 s
    private const val HEADER = 44

    /** Encode the first [count] PCM16 samples as a canonical mono PCM WAVE byte array. */
    fun encode(samples: ShortArray, count: Int = samples.size): ByteArray {
        // Throws for a negative count or one past the array or 15 s. Zero gives a header-only
        // file.
        require(count in 0..minOf(samples.size, MAX_SAMPLES)) { "clip longer than $MAX_SECONDS s" }
        val dataBytes = count * 2
        val out = ByteBuffer.allocate(HEADER + dataBytes).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size excludes its own 8-byte tag and length. For 240000 samples it is 36 +
        // 480000 = 480036.
        out.put("RIFF".toByteArray(Charsets.US_ASCII)).putInt(36 + dataBytes)
        out.put("WAVE".toByteArray(Charsets.US_ASCII))
        out.put("fmt ".toByteArray(Charsets.US_ASCII)).putInt(16)
            .putShort(1) // PCM
            .putShort(1) // mono
            .putInt(SAMPLE_RATE)
            .putInt(SAMPLE_RATE * 2)
            .putShort(2) // block align
            .putShort(16) // bits per sample
        out.put("data".toByteArray(Charsets.US_ASCII)).putInt(dataBytes)
        for (i in 0 until count) out.putShort(samples[i])
        return out.array()
    }

    /** RMS level in 0..1 of a PCM16 block. */
    fun rms(block: ShortArray, count: Int = block.size): Float {
        if (count <= 0) return 0f
        var sum = 0.0
        for (i in 0 until count) {
            val s = block[i] / 32768.0
            sum += s * s
        }
        return (sqrt(sum / count)).toFloat().coerceIn(0f, 1f)
    }

    /** Peak level in 0..1 of a PCM16 block. */
    fun level(block: ShortArray, count: Int = block.size): Float {
        var peak = 0
        // Widening to Int before abs makes -32768 give 32768, so full scale reads 1.0.
        for (i in 0 until count) peak = maxOf(peak, kotlin.math.abs(block[i].toInt()))
        return (peak / 32768f).coerceIn(0f, 1f)
    }
}
