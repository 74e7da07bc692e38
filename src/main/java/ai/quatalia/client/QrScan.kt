package ai.quatalia.client

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

// Scanning the pairing QR.
//
// The camera may read any text whatsoever. So decoding is tight (one
// symbology) and yields NOTHING when there is no readable code. A candidate
// link is handed onward as a raw, still untrusted string.
//
// The frame arrives as a plain byte buffer, so this decode path has no
// Android dependency.

object QrScan {

    /**
     * These three are the only outcomes, so callers can branch on them exhaustively.
     */
    sealed interface Result {
        /** No scannable QR in the frame. */
        data object Nothing : Result

        /** A code was read but it is not a Quatalia pairing link — some unrelated
         *  QR, or a pairing-format string that is too long to plausibly be one. */
        data object NotPairing : Result

        /** A candidate Quatalia pairing link, at most 8192 characters long.
         *  Still untrusted string data. */
        data class Link(val link: String) : Result
    }

    // Exact QR symbology, a harder search, and UTF-8 as the character set.
    private val hints: Map<DecodeHintType, Any> = mapOf(
        DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
        DecodeHintType.TRY_HARDER to true,
        DecodeHintType.CHARACTER_SET to "UTF-8",
    )

    /**
     * @param luminance the luminance bytes of one frame, rows `rowStride`
     *   bytes apart (`width` bytes per row plus padding; `rowStride == width` for packed).
     */
    fun decode(luminance: ByteArray, width: Int, height: Int, rowStride: Int = width): Result {
        // The last row needs only width bytes, not a full stride. For example, width 640, stride
        // 704 and height 480 need 704*479+640 = 337856 bytes.
        require(
            width > 0 && height > 0 && rowStride >= width &&
                luminance.size >= rowStride * (height - 1) + width,
        )
        // The frame is used as given, without horizontal mirroring.
        val source = PlanarYUVLuminanceSource(
            luminance,
            rowStride, height, 0, 0, width, height, false,
        )
        // Only ReaderException is turned into Nothing. Any other exception reaches the caller.
        val text = try {
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), hints).text
        } catch (e: ReaderException) {
            // Every ZXing "no code here" variant (NotFound, Checksum, Format)
            // is the routine answer for most frames, not an error.
            return Result.Nothing
        }
        // Both checks must pass. A text with the pairing prefix that is longer than 8192
        // characters becomes NotPairing, the same as any other text.
        return if (text.startsWith(PairingPayload.LINK_PREFIX) && text.length <= 8192) {
            Result.Link(text)
        } else {
            Result.NotPairing
        }
    }
}
