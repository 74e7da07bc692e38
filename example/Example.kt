// The library's one short example: pairs with the daemon's stand-in and sends it a message with a file.
package ai.quatalia.example

import ai.quatalia.client.Pairing
import ai.quatalia.client.PairingPayload
import ai.quatalia.client.Pairings
import ai.quatalia.client.PendingFile
import ai.quatalia.client.PendingMutation
import ai.quatalia.client.QuataliaApi
import ai.quatalia.daemon.Daemon
import java.io.File

/** The device's storage, in memory. */
class MemorySlots : Pairings.Slots {
    private val map = mutableMapOf<String, String>()
    override fun read(name: String) = map[name]
    override fun write(name: String, value: String) { map[name] = value }
    override fun has(name: String) = name in map
    override fun remove(names: List<String>) { names.forEach(map::remove) }
}

fun main() = Daemon.start().use { daemon ->
    // The link the daemon's QR carries, checked; the token is the one the daemon enrolled this phone for.
    val payload = PairingPayload.fromLink(daemon.pairingLink)
    val pairings = Pairings(MemorySlots())
    pairings.add(Pairing(payload.url, payload.pinSha256, payload.installationId, "example-phone", daemon.token,
        payload.expiresMs, payload.label))
    val api = QuataliaApi(pairings.selected()!!)

    val file = File.createTempFile("notes", ".txt").apply { writeText("Milk, eggs, bread.\n"); deleteOnExit() }
    val sent = api.sendFile(file.readBytes(), "notes.txt")
    val message = PendingMutation("create", requestId = "example-1", goal = "Sort my shopping list", origin = "example",
        files = listOf(PendingFile(file.path, sent.title, sent.type, sent.size, sent.id, sent.sha256)))
    println("reply: ${message.send(api)}")
    println("sent file: ${sent.title} · ${sent.label} · ${sent.sizeWords}")
}
