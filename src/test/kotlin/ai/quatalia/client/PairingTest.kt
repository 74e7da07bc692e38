/*
 * Checks pairing from camera frame to stored state. A QR frame decodes into a pairing link, the
 * link's base64 payload is parsed and validated with a distinct error code for each kind of
 * failure, and host literals are sorted into private and tailnet ranges. Pairings keeps several
 * pairings with per-installation slots in a key-value store. Memory backs that store with a plain
 * map, so tests can read and write slots directly.
 */
package ai.quatalia.client

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.util.Base64
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class PairingTest {
    /**
     * A 64-character lowercase hex value used in every payload and pairing.
     */
    private val hex = "ab".repeat(32)

    /**
     * Builds a valid payload as JSON, where each change replaces or adds one field. Numbers stay
     * JSON numbers and everything else becomes a string, and linkedMapOf keeps the field order
     * stable.
     */
    private fun payload(vararg changes: Pair<String, Any>): String = buildJsonObject {
        val fields = linkedMapOf<String, Any>(
            "v" to 1, "installation_id" to hex, "url" to "https://192.168.1.5:8443",
            "pin_algorithm" to "spki-sha256", "pin_sha256" to "cd".repeat(32),
            "enrollment_id" to "enroll-" + "0".repeat(32), "secret" to "s".repeat(43),
            "expires_ms" to 1_900_000_000_000L, "label" to "Desk",
        )
        fields.putAll(changes)
        for ((k, v) in fields) put(k, if (v is Number) JsonPrimitive(v) else JsonPrimitive(v.toString()))
    }.toString()

    /**
     * A pairing link is the fixed prefix followed by the payload's UTF-8 bytes in unpadded
     * URL-safe base64.
     */
    private fun link(text: String) =
        PairingPayload.LINK_PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(text.toByteArray())

    /**
     * Returns the code of the PairingError the block throws, and fails the test if nothing is
     * thrown.
     */
    private fun code(block: () -> Unit) = assertThrows<PairingError>(block).code

    /**
     * Builds a 240 by 240 luminance frame with one byte per pixel in row-major order. A dark
     * module becomes 0 and a light pixel -1, which is 255 unsigned, and null gives an all-white
     * frame.
     */
    private fun frame(text: String?): ByteArray {
        if (text == null) return ByteArray(240 * 240) { -1 }
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        return ByteArray(240 * 240) { if (matrix[it % 240, it / 240]) 0 else -1 }
    }

    @Test
    fun `a scanned pairing QR reads into a checked payload`() {
        // The decoded payload splits the URL into host and port. Any other QR text reads as
        // NotPairing and an empty frame as Nothing.
        val scanned = QrScan.decode(frame(link(payload())), 240, 240)
        val read = PairingPayload.fromLink((scanned as QrScan.Result.Link).link)
        assertEquals(hex, read.installationId)
        assertEquals("192.168.1.5", read.host)
        assertEquals(8443, read.port)
        assertEquals(QrScan.Result.NotPairing, QrScan.decode(frame("https://example.com"), 240, 240))
        assertEquals(QrScan.Result.Nothing, QrScan.decode(frame(null), 240, 240))
    }

    @Test
    fun `a link or payload that does not hold is refused with its code`() {
        // A link without the expected prefix, or whose base64 carries padding, is refused as a
        // link before any JSON is read.
        assertEquals("PAIRING_LINK_INVALID", code { PairingPayload.fromLink("https://pair?p=abc") })
        assertEquals("PAIRING_LINK_INVALID", code { PairingPayload.fromLink(link(payload()) + "=") })
        // Malformed JSON, an unknown extra field and a too-short secret are all payload errors.
        // The checks after that each have their own code.
        assertEquals("PAIRING_PAYLOAD_INVALID", code { PairingPayload.parse("{not json") })
        assertEquals("PAIRING_PAYLOAD_INVALID", code { PairingPayload.parse(payload("extra" to "x")) })
        assertEquals("PAIRING_PAYLOAD_INVALID", code { PairingPayload.parse(payload("secret" to "short")) })
        // Only version 1 is read, and the pin must be lowercase hex, so the same digits in
        // uppercase are refused.
        assertEquals("PAIRING_VERSION", code { PairingPayload.parse(payload("v" to 2)) })
        assertEquals("PAIRING_PIN_INVALID", code { PairingPayload.parse(payload("pin_sha256" to "CD".repeat(32))) })
        // The URL must be https with an explicit port and no path.
        assertEquals("PAIRING_URL_INVALID", code { PairingPayload.parse(payload("url" to "http://192.168.1.5:8443")) })
        assertEquals("PAIRING_URL_INVALID", code { PairingPayload.parse(payload("url" to "https://192.168.1.5")) })
        assertEquals("PAIRING_URL_INVALID", code { PairingPayload.parse(payload("url" to "https://192.168.1.5:8443/x")) })
        // A public IPv4 literal is refused as not private even though the URL itself is well
        // formed.
        assertEquals("PAIRING_HOST_NOT_PRIVATE", code { PairingPayload.parse(payload("url" to "https://8.8.8.8:8443")) })
        // A 5000-character label makes the payload too large, and this is reported under its own
        // code rather than as an invalid payload.
        assertEquals("PAIRING_PAYLOAD_TOO_LARGE", code { PairingPayload.parse(payload("label" to "x".repeat(5000))) })
    }

    @Test
    fun `private and tailnet literals`() {
        for (host in listOf("10.0.0.1", "127.0.0.1", "172.16.0.1", "172.31.255.255", "192.168.0.1", "::1", "fd00::1", "fc00::2"))
            assertTrue(PairingPayload.isPrivateLiteral(host), host)
        for (host in listOf("172.32.0.1", "192.169.0.1", "10.0.0.256", "8.8.8.8", "fd00", "example.local", "fe80::1"))
            assertFalse(PairingPayload.isPrivateLiteral(host), host)
        // Tailnet covers both ends of 100.64/10 and the fd7a:115c:a1e0 prefix. A leading-zero
        // octet is refused, and an ordinary private literal is not tailnet.
        for (host in listOf("100.64.0.1", "100.127.255.255", "fd7a:115c:a1e0::1"))
            assertTrue(PairingPayload.isTailnetLiteral(host), host)
        for (host in listOf("100.63.0.1", "100.128.0.1", "100.064.0.1", "fd7a:115c:a1e1::1", "10.0.0.1"))
            assertFalse(PairingPayload.isTailnetLiteral(host), host)
    }

    /** The device's storage, as the app hands it in. */
    private class Memory(val map: MutableMap<String, String> = mutableMapOf()) : Pairings.Slots {
        override fun read(name: String) = map[name]
        override fun write(name: String, value: String) { map[name] = value }
        override fun has(name: String) = name in map
        override fun remove(names: List<String>) { names.forEach(map::remove) }
    }

    /**
     * Every pairing shares the URL and the hex value, and the id given is what the tests read back
     * as installationId. The client name and token are derived from that id.
     */
    private fun pairing(id: String, token: String = "t-$id") =
        Pairing("https://192.168.1.5:8443", hex, id, "client-$id", token, 1L, "Desk")

    @Test
    fun `pairings are added, driven, renewed, renamed and removed`() {
        val slots = Memory()
        val pairings = Pairings(slots)
        pairings.add(pairing("a"))
        slots.write(Pairings.slot(Pairings.CONVERSATION, "a"), "kept")
        // Adding a pairing selects it. select returns false for an unknown id and leaves the
        // selection as it was.
        pairings.add(pairing("b"))
        assertEquals("b", pairings.selected()?.installationId)
        assertTrue(pairings.select("a"))
        assertFalse(pairings.select("zzz"))
        assertEquals("a", pairings.selected()?.installationId)

        // save replaces a pairing that is already known, but throws IllegalStateException for one
        // that was never added.
        pairings.save(pairing("a").copy(hostLabel = "Laptop"))
        assertEquals("Laptop", pairings.selected()?.hostLabel)
        assertThrows<IllegalStateException> { pairings.save(pairing("c")) }

        // renewed swaps the token only when the replaced token matches the stored one, so a stale
        // renewal returns false and changes nothing.
        assertFalse(pairings.renewed("a", replaced = "old", token = "new", expiresMs = 2))
        assertTrue(pairings.renewed("a", replaced = "t-a", token = "new", expiresMs = 2))
        assertEquals("new", pairings.selected()?.token)

        // named reports whether the name changed, so setting the same name a second time returns
        // false.
        assertTrue(pairings.named("a", "Ada"))
        assertFalse(pairings.named("a", "Ada"))
        assertEquals("Ada", pairings.selected()?.shownName)

        // Removing the selected pairing clears the slots written under its id and moves the
        // selection to the pairing left. Removing the last one leaves no selection and an empty
        // list.
        pairings.remove("a")
        assertNull(slots.read(Pairings.slot(Pairings.CONVERSATION, "a")))
        assertEquals("b", pairings.selected()?.installationId)
        pairings.remove("b")
        assertNull(pairings.selected())
        assertEquals(emptyList<Pairing>(), pairings.all())
    }

    @Test
    fun `an earlier single pairing moves across with its slots, handed out once`() {
        // A single pairing stored under the bare pairing key, with bare conversation and pending
        // slots, is migrated when Pairings is built. It becomes the only pairing and is selected,
        // its slots are renamed with a :id suffix, and the bare keys are removed.
        val old = kotlinx.serialization.json.Json.encodeToString(Pairing.serializer(), pairing("old"))
        val slots = Memory(mutableMapOf("pairing" to old, "conversation" to "c", "pending" to "p"))
        val pairings = Pairings(slots)
        assertEquals(listOf("old"), pairings.all().map { it.installationId })
        assertEquals("old", pairings.selected()?.installationId)
        assertEquals("c", slots.read("conversation:old"))
        assertEquals("p", slots.read("pending:old"))
        assertFalse(slots.has("pairing") || slots.has("conversation"))
        // takeMoved hands out the migrated id once and returns null after that.
        assertEquals("old", pairings.takeMoved())
        assertNull(pairings.takeMoved())
    }
}
