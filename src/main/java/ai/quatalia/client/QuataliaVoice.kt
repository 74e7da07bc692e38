/*
 * Splits text into speakable chunks of at most MAX_CHARS and finds the sample data inside a WAV
 * byte array. sentences collapses whitespace, splits after sentence punctuation, sends over-long
 * pieces to cut, then joins short pieces. pcm walks the RIFF chunks with the little-endian readers
 * u32 and u16 and needs the fmt chunk before the data chunk.
 */
package ai.quatalia.client

object QuataliaVoice {
    const val MAX_CHARS = 240

    fun sentences(text: String, max: Int = MAX_CHARS): List<String> {
        val clean = text.split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")
        if (clean.isEmpty()) return emptyList()
        val raw = clean.split(Regex("(?<=[.!?])\\s+")).flatMap { cut(it, max) }
        val merged = mutableListOf<String>()
        for (part in raw) {
            val last = merged.lastOrNull()
            // A part joins the previous chunk only once two chunks exist, so the first two always
            // stay apart; with max 240, a 40-char chunk plus a 100-char part gives 141 and is
            // joined.
            if (last != null && merged.size > 1 && last.length < 60 && last.length + 1 + part.length <= max) {
                merged[merged.lastIndex] = "$last $part"
            } else {
                merged += part
            }
        }
        return merged
    }

    class Pcm(val sampleRate: Int, val offset: Int, val length: Int)

    // Splits an over-long sentence at the last comma or space past a third of max,
    // or hard at max when there is none.
    private fun cut(sentence: String, max: Int): List<String> {
        if (sentence.length <= max) return listOf(sentence)
        val out = mutableListOf<String>()
        var rest = sentence
        while (rest.length > max) {
            val window = rest.substring(0, max)
            val breakAt = maxOf(window.lastIndexOf(", "), window.lastIndexOf(' '))
            // A break at or before max / 3 is ignored; with max 240, a comma at index 50 leads to
            // a hard cut at 240.
            val at = if (breakAt > max / 3) breakAt else max
            out += rest.substring(0, at).trimEnd(',', ' ')
            rest = rest.substring(at).trimStart(',', ' ')
        }
        if (rest.isNotEmpty()) out += rest
        return out
    }

    // Locates the sample data of a 16-bit mono PCM WAV file.
    fun pcm(wav: ByteArray): Pcm? {
        if (wav.size < 44 || String(wav, 0, 4, Charsets.US_ASCII) != "RIFF" || String(wav, 8, 4, Charsets.US_ASCII) != "WAVE") return null
        var sampleRate = 0
        var at = 12
        while (at + 8 <= wav.size) {
            val id = String(wav, at, 4, Charsets.US_ASCII)
            val size = u32(wav, at + 4)
            // u32 returns an Int, so a size of 2^31 or more reads as negative and is rejected
            // here.
            if (size < 0 || size > wav.size - at - 8) return null
            if (id == "fmt ") {
                // Only format tag 1 with one channel and 16 bits per sample is accepted.
                if (size < 16 || u16(wav, at + 8) != 1 || u16(wav, at + 10) != 1 || u16(wav, at + 22) != 16) return null
                sampleRate = u32(wav, at + 12)
                if (sampleRate !in 8_000..48_000) return null
            } else if (id == "data") {
                if (sampleRate == 0 || size % 2 != 0) return null
                return Pcm(sampleRate, at + 8, size)
            }
            // Chunks with an odd size carry one pad byte, which is skipped.
            at += 8 + size + (size and 1)
        }
        return null
    }

    private fun u32(b: ByteArray, o: Int) = (b[o].toInt() and 0xff) or ((b[o + 1].toInt() and 0xff) shl 8) or ((b[o + 2].toInt() and 0xff) shl 16) or ((b[o + 3].toInt() and 0xff) shl 24)
    private fun u16(b: ByteArray, o: Int) = (b[o].toInt() and 0xff) or ((b[o + 1].toInt() and 0xff) shl 8)
}
