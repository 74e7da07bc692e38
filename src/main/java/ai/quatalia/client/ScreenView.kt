package ai.quatalia.client

import java.util.Base64

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * Screen-control payloads from the desktop, decoded for the control surface.
 * This file only decodes what the desktop sent; it does not draw.
 */
object ScreenView {

    /**
     * Largest accepted decoded JPEG, in bytes.
     */
    const val MAX_JPEG = 400_000

    /** Largest accepted frame edge, in pixels. */
    const val MAX_SIDE = 4_096

    /**
     * Decode a VIEW frame's JPEG. Null for anything malformed or oversized, so a
     * forged field never turns into a large allocation.
     */
    fun frame(view: JsonObject?): ScreenFrame? {
        view ?: return null
        val encoded = (view["jpeg"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?: return null
        // intOrNull gives null for non-integers and for values beyond Int.
        val width = (view["width"] as? JsonPrimitive)?.intOrNull ?: return null
        val height = (view["height"] as? JsonPrimitive)?.intOrNull ?: return null
        if (width !in 1..MAX_SIDE || height !in 1..MAX_SIDE) return null
        // Check the encoded size BEFORE decoding: base64 is 4/3 the binary, so the
        // bound has headroom and a forged field never becomes a large allocation.
        if (encoded.length > MAX_JPEG * 4 / 3 + 4) return null
        // The basic decoder rejects line breaks and non-alphabet characters; a throw becomes null.
        val bytes = runCatching { Base64.getDecoder().decode(encoded) }
            .getOrNull() ?: return null
        if (bytes.size < 4 || bytes.size > MAX_JPEG) return null
        // A JPEG stream opens with FF D8; anything else is rejected.
        if (bytes[0] != 0xFF.toByte() || bytes[1] != 0xD8.toByte()) return null
        return ScreenFrame(bytes, width, height)
    }

    /**
     * Map a point on the shown frame (DISPLAY px, origin top-left) to desktop
     * pixels. Null outside the frame.
     */
    fun point(
        x: Float,
        y: Float,
        shownWidth: Float,
        shownHeight: Float,
        frame: ScreenFrame,
    ): Pair<Int, Int>? {
        // Edges are inclusive, so x == shownWidth is still a hit.
        if (shownWidth <= 0f || shownHeight <= 0f || x < 0f || y < 0f
            || x > shownWidth || y > shownHeight) return null
        // Truncate to whole pixels; an exact edge touch maps to the last pixel
        // (kept in range).
        val px = ((x / shownWidth) * frame.width).toInt().coerceIn(0, frame.width - 1)
        // For a frame 1920 wide shown 360 wide, x=180 maps to 960, and x=360 maps to 1920, which
        // is clamped to 1919.
        val py = ((y / shownHeight) * frame.height).toInt().coerceIn(0, frame.height - 1)
        return px to py
    }
}
