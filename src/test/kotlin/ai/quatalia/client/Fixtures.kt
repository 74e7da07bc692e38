package ai.quatalia.client

import ai.quatalia.daemon.Daemon
import java.net.InetAddress
import java.net.ServerSocket
import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/** A JSON object written out in a test. */
fun json(text: String) = Json.parseToJsonElement(text) as JsonObject

/** The lowercase hex SHA-256 of the text, worked out apart from the client's own digest. */
fun sha(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

/** The pairing the app records from the stand-in's link, with the token it enrolled for. */
fun pairingWith(daemon: Daemon): Pairing {
    val payload = PairingPayload.fromLink(daemon.pairingLink)
    return Pairing(payload.url, payload.pinSha256, payload.installationId, "client-1", daemon.token,
        payload.expiresMs, payload.label)
}

/** An https address on a loopback port that nothing listens on. */
fun deadUrl(): String = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { "https://127.0.0.1:${it.localPort}" }
