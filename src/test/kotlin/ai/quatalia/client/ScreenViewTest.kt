/*
 * Checks that a desktop frame, a base64 JPEG with its size, is read from a view only when it is a
 * bounded JPEG, and that a tap on the scaled-down display maps back to desktop pixels.
 */
package ai.quatalia.client

import java.util.Base64
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ScreenViewTest {
    /**
     * As unsigned bytes these are FF D8 FF E0 00 10: the JPEG start-of-image marker followed by
     * the start of an APP0 segment.
     */
    private val jpeg = byteArrayOf(-1, -40, -1, -32, 0, 16)

    private fun view(bytes: ByteArray = jpeg, width: Int = 1920, height: Int = 1080) = buildJsonObject {
        put("jpeg", Base64.getEncoder().encodeToString(bytes))
        put("width", width)
        put("height", height)
    }

    @Test
    fun `the desktop's frame is shown and taps map back`() {
        val frame = ScreenView.frame(view())!!
        assertArrayEquals(jpeg, frame.jpeg)
        // A 360 by 202.5 view shows 1920 by 1080 at a sixth of its size, with no letterboxing, so
        // its centre maps to 960,540. The far edge maps to the last pixel, 1919,1079, and a point
        // outside the view on either side gives null.
        assertEquals(960 to 540, ScreenView.point(180f, 101.25f, 360f, 202.5f, frame))
        assertEquals(1919 to 1079, ScreenView.point(360f, 202.5f, 360f, 202.5f, frame))
        assertNull(ScreenView.point(361f, 0f, 360f, 202.5f, frame))
        assertNull(ScreenView.point(-1f, 0f, 360f, 202.5f, frame))
    }

    @Test
    fun `a frame that is not a bounded jpeg is refused`() {
        // Each of these is refused: bytes that do not start like a JPEG, a width of 5000, one byte
        // over MAX_JPEG, and base64 that does not decode.
        assertNull(ScreenView.frame(view(byteArrayOf(1, 2, 3, 4))))
        assertNull(ScreenView.frame(view(width = 5000)))
        assertNull(ScreenView.frame(view(ByteArray(ScreenView.MAX_JPEG + 1) { if (it == 0) -1 else -40 })))
        assertNull(ScreenView.frame(buildJsonObject { put("jpeg", "!!"); put("width", 1); put("height", 1) }))
    }
}
