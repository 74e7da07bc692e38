/*
 * Checks the voice helpers: QuataliaVoice splitting replies into pieces to speak and finding the
 * audio inside a WAV, Wav encoding clips and measuring block levels, and Endpoint deciding when a
 * spoken turn has ended.
 */
package ai.quatalia.client

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class VoiceTest {
    @Test
    fun `replies split into spoken sentences`() {
        // Runs of spaces and the line break fold into single spaces, and the two short sentences
        // after "Hi." come back as one piece.
        assertEquals(listOf("Hi.", "Ok. Yes."), QuataliaVoice.sentences("Hi.  Ok.\nYes."))
        assertEquals(emptyList<String>(), QuataliaVoice.sentences(" \n "))
        // Thirty words and then a clause make 165 characters. With max 100 the cut falls at a
        // space, giving 20 words (99 characters), then the other 10 words with the clause.
        val long = "word ".repeat(30).trim() + ", and more words"
        assertEquals(listOf("word ".repeat(20).trim(), "word ".repeat(10).trim() + ", and more words"),
            QuataliaVoice.sentences(long, max = 100))
        // Text with no space to cut at is split hard at max: 60 characters give pieces of 50 and
        // 10.
        assertEquals(listOf("a".repeat(50), "a".repeat(10)), QuataliaVoice.sentences("a".repeat(60), max = 50))
    }

    @Test
    fun `a recorded clip is a WAV the voice lane can read`() {
        val samples = ShortArray(Wav.MIN_SAMPLES) { (it % 100 * 100).toShort() }
        val wav = Wav.encode(samples)
        // pcm locates the samples: 44 header bytes, then two bytes a sample, at Wav.SAMPLE_RATE.
        val pcm = QuataliaVoice.pcm(wav)!!
        assertEquals(Wav.SAMPLE_RATE, pcm.sampleRate)
        assertEquals(44, pcm.offset)
        assertEquals(samples.size * 2, pcm.length)
        // A second argument of 0 yields the 44-byte header alone.
        assertEquals(44, Wav.encode(samples, 0).size)
        assertThrows<IllegalArgumentException> { Wav.encode(ShortArray(Wav.MAX_SAMPLES + 1)) }
        // 43 bytes is one short of a full header, so no PCM is found.
        assertNull(QuataliaVoice.pcm(wav.copyOf(43)))
        // In the standard WAV header, offset 22 holds the channel count, so this marks the clip as
        // stereo; zeroing offsets 24 and 25 breaks the sample rate. pcm refuses both clips.
        assertNull(QuataliaVoice.pcm(wav.copyOf().also { it[22] = 2 }))
        assertNull(QuataliaVoice.pcm(wav.copyOf().also { it[24] = 0; it[25] = 0 }))
    }

    @Test
    fun `levels of a block`() {
        // The RMS of ±16384 is 16384/32768 = 0.5, and an empty block gives 0.
        assertEquals(0.5f, Wav.rms(shortArrayOf(16384, -16384)))
        assertEquals(0f, Wav.rms(ShortArray(0)))
        // The values match the largest magnitude over 32768: Short.MIN_VALUE counts as full scale
        // 1, and 8192 gives 0.25.
        assertEquals(1f, Wav.level(shortArrayOf(0, Short.MIN_VALUE)))
        assertEquals(0.25f, Wav.level(shortArrayOf(8192, -100), 2))
    }

    @Test
    fun `the end of a turn is found after speech and a pause`() {
        val endpoint = Endpoint()
        // Quiet blocks at 0.02 end nothing; three at 0.07 count as speech and set heard.
        repeat(3) { assertFalse(endpoint.offer(0.02f)) }
        repeat(3) { assertFalse(endpoint.offer(0.07f)) }
        assertTrue(endpoint.heard)
        // After speech, blocks at 0.05 count toward the pause: the first 11 do not end the turn
        // and the 12th does.
        repeat(11) { assertFalse(endpoint.offer(0.05f)) }
        assertTrue(endpoint.offer(0.05f))
        val silent = Endpoint()
        // Near-silent blocks never set heard, yet one of 60 offers still returns true.
        assertEquals(59, (1..60).count { !silent.offer(0.001f) })
        assertFalse(silent.heard)
    }
}
