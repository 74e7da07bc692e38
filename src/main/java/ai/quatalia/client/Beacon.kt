package ai.quatalia.client

import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * The beacon service: a fixed service UUID and service data made of a version byte and a token
 * derived from a shared key, which changes every five minute window.
 */
internal object Beacon {
    /** The service identifier every beacon uses. */
    val SERVICE_UUID: UUID = UUID.fromString("6e657265-6c69-4265-8163-6f6e2d706e31")

    /** The version byte at the front of the service data. */
    const val VERSION = 1.toByte()

    /** The length of one token window in seconds. */
    const val WINDOW_SECONDS = 300L

    /** Fed into the MAC before the window. */
    private val LABEL = "quatalia-beacon-v1".toByteArray(Charsets.US_ASCII)

    /**
     * The number of the five minute window that holds the given Unix time in seconds.
     */
    fun window(unixSeconds: Long): Long = Math.floorDiv(unixSeconds, WINDOW_SECONDS)

    /**
     * The milliseconds left until the window holding the given Unix time in milliseconds ends.
     */
    fun untilNextWindowMs(unixMillis: Long): Long {
        // `floorDiv` rounds negative times down, so every instant falls inside some window.
        val seconds = Math.floorDiv(unixMillis, 1_000L)
        // For 299_500 ms: the seconds are 299, the window is 0 and it ends at 300 s, so 500 ms are
        // left.
        val ends = (window(seconds) + 1) * WINDOW_SECONDS
        return ends * 1_000L - unixMillis
    }

    /**
     * The first eight bytes of an HMAC-SHA256, keyed with the 32 byte key, over the label and the
     * window as eight big-endian bytes. A key of another length or a negative window is refused.
     */
    fun token(key: ByteArray, window: Long): ByteArray {
        // A failed check throws IllegalArgumentException with the message "BEACON_INVALID".
        require(key.size == 32 && window >= 0) { "BEACON_INVALID" }
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        mac.update(LABEL)
        // The most significant byte comes first. Window 1 becomes seven zero bytes, then 0x01.
        mac.update(ByteArray(8) { i -> (window ushr (56 - 8 * i)).toByte() })
        // Eight bytes of the MAC plus the version byte make nine bytes of service data.
        return mac.doFinal().copyOf(8)
    }

    /**
     * The version byte followed by the token for the window holding the given Unix time in seconds.
     */
    fun serviceData(key: ByteArray, unixSeconds: Long): ByteArray =
        byteArrayOf(VERSION) + token(key, window(unixSeconds))

    /**
     * Parses 64 lowercase hex digits into the 32 key bytes; anything else gives null.
     */
    fun hexKey(hex: String?): ByteArray? {
        // Uppercase digits are refused. The exact match guarantees 64 characters, so each pair
        // below parses without error.
        if (hex == null || !Regex("^[0-9a-f]{64}$").matches(hex)) return null
        return ByteArray(32) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }
}
