/*
 * Checks Beacon's key parsing, rotating token, service data and window timing against an
 * HMAC-SHA256 computed in the test with the standard Mac API. The key is the 32 bytes 0 through 31
 * written as lowercase hex.
 */
package ai.quatalia.client

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class BeaconTest {
    /**
     * Bytes 0 to 31 as 64 lowercase hex characters, so byte 31 of the parsed key is 31.
     */
    private val hex = (0 until 32).joinToString("") { "%02x".format(it) }

    @Test
    fun `the beacon's token rotates every window`() {
        val key = Beacon.hexKey(hex)!!
        assertEquals(31.toByte(), key[31])
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
        // HMAC-SHA256 over the label bytes followed by window 2 as eight big-endian bytes, cut to
        // its first 8 bytes.
        val expected = mac.doFinal("quatalia-beacon-v1".toByteArray() + byteArrayOf(0, 0, 0, 0, 0, 0, 0, 2)).copyOf(8)
        assertArrayEquals(expected, Beacon.token(key, 2))
        // Windows are 300 seconds long, so seconds 600 and 899 both fall in window 2. Service data
        // is a 1 byte followed by the token.
        assertArrayEquals(byteArrayOf(1) + expected, Beacon.serviceData(key, 600))
        assertArrayEquals(byteArrayOf(1) + expected, Beacon.serviceData(key, 899))
        assertEquals(500L, Beacon.untilNextWindowMs(299_500))
        // 299,500 ms is 500 ms short of the 300,000 boundary. Exactly on a boundary, the wait is a
        // full window, not zero.
        assertEquals(300_000L, Beacon.untilNextWindowMs(600_000))
    }

    @Test
    fun `keys and windows that do not hold are refused`() {
        // Upper-case hex and a 31-byte key are refused as null. token throws on a 16-byte key or a
        // negative window.
        assertNull(Beacon.hexKey(hex.uppercase()))
        assertNull(Beacon.hexKey(hex.drop(2)))
        assertThrows<IllegalArgumentException> { Beacon.token(ByteArray(16), 1) }
        assertThrows<IllegalArgumentException> { Beacon.token(ByteArray(32), -1) }
    }
}
