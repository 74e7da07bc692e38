// A stand-in for the Quatalia daemon, the host program on the owner's computer that the client
// pairs with and that can't be had here. It serves HTTPS on 127.0.0.1 with a self-signed
// certificate made when it first starts, takes one bearer token, and does the work of the paths
// the client calls in memory: missions, uploads, connection sign-ins, voice, speech and preview.
// Started in-process, it points the iroh stand-in's setting for its away key at its own port.
package ai.quatalia.daemon

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class Daemon private constructor(private val server: HttpsServer, pinSha256: String) : AutoCloseable {
    /** The address the client pairs with. */
    val url = "https://127.0.0.1:${server.address.port}"
    /** The lowercase hex SHA-256 of the certificate's public key. */
    val pin = pinSha256
    /** The bearer token every /v1 call must carry. */
    val token = hex(24)
    /** The key the door dials. */
    val awayKey = hex(32)
    val installationId = hex(32)

    /** A pairing link as the daemon's QR carries it. */
    val pairingLink: String
        get() {
            val payload = buildJsonObject {
                put("v", 1)
                put("installation_id", installationId)
                put("url", url)
                put("pin_algorithm", "spki-sha256")
                put("pin_sha256", pin)
                put("enrollment_id", "enroll-" + hex(16))
                put("secret", Base64.getUrlEncoder().withoutPadding().encodeToString(random(32)))
                put("expires_ms", System.currentTimeMillis() + 600_000)
                put("label", "Stand-in")
            }
            return "quatalia://pair?p=" + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.toString().toByteArray())
        }

    private class Mission(val id: String, var version: Long, var question: String?, val said: MutableList<String>,
                          val files: MutableList<String>)
    private class SignIn(val state: String, val redirectUri: String, var status: String = "open", var error: String? = null)

    private val missions = ConcurrentHashMap<String, Mission>()
    private val uploads = ConcurrentHashMap<String, ByteArray>()
    private val signIns = ConcurrentHashMap<String, SignIn>()
    private val workers = Executors.newCachedThreadPool()

    init {
        server.createContext("/") { exchange ->
            exchange.use {
                try {
                    route(it)
                } catch (e: Exception) {
                    reply(it, 400, error("REQUEST_INVALID"))
                }
            }
        }
        server.executor = workers
        server.start()
        System.setProperty("iroh.endpoint.$awayKey", "127.0.0.1:${server.address.port}")
    }

    override fun close() {
        System.clearProperty("iroh.endpoint.$awayKey")
        server.stop(0)
        workers.shutdown()
    }

    private fun route(x: HttpExchange) {
        val path = x.requestURI.rawPath
        val method = x.requestMethod
        if (path == "/health") return reply(x, 200, buildJsonObject { put("ok", true) })
        if (x.requestHeaders.getFirst("Authorization") != "Bearer $token") return reply(x, 401, error("UNAUTHORIZED"))
        val parts = path.removePrefix("/v1/").split('/')
        when {
            method == "POST" && path == "/v1/missions" -> {
                val body = json(x)
                if (!held(body)) return reply(x, 404, error("ARTIFACT_NOT_FOUND"))
                val mission = Mission("m_" + hex(8), 1, "q_" + hex(4), mutableListOf(body.text("goal")!!), files(body))
                missions[mission.id] = mission
                reply(x, 200, view(mission))
            }
            method == "POST" && parts[0] == "missions" && parts.size == 3 -> {
                val mission = missions[parts[1]] ?: return reply(x, 404, error("MISSION_NOT_FOUND"))
                val body = json(x)
                synchronized(mission) {
                    if (parts[2] == "answer") {
                        val expected = (body["expected_version"] as? JsonPrimitive)?.longOrNull
                        if (expected != mission.version) return reply(x, 409, error("MISSION_VERSION_CHANGED"))
                        if (body.text("question_id") != mission.question) return reply(x, 409, error("QUESTION_NOT_OPEN"))
                        if (!held(body)) return reply(x, 404, error("ARTIFACT_NOT_FOUND"))
                        mission.question = null
                        mission.files += files(body)
                    } else if (parts[2] != "steer") return reply(x, 404, error("NOT_FOUND"))
                    mission.said += body.text("text")!!
                    mission.version++
                    reply(x, 200, view(mission))
                }
            }
            method == "POST" && path == "/v1/attachments" -> {
                val bytes = x.requestBody.readBytes()
                val name = URLDecoder.decode(x.requestHeaders.getFirst("X-Quatalia-Name") ?: "file", "UTF-8")
                val id = "art_" + hex(12)
                uploads[id] = bytes
                reply(x, 200, buildJsonObject {
                    put("id", id)
                    put("title", name)
                    put("version", 1)
                    put("type", TYPES[name.substringAfterLast('.', "").lowercase()] ?: "application/octet-stream")
                    put("size", bytes.size)
                    put("sha256", sha256Hex(bytes))
                })
            }
            method == "GET" && parts[0] == "attachments" && parts.size == 2 -> {
                val upload = uploads[parts[1]] ?: return reply(x, 404, error("ARTIFACT_NOT_FOUND"))
                reply(x, 200, upload, "application/octet-stream")
            }
            method == "POST" && path == "/v1/connections/sign-in" -> {
                val body = json(x)
                val id = "si_" + hex(8)
                val attempt = SignIn(hex(16), body.text("redirect_uri")!!)
                signIns[id] = attempt
                reply(x, 200, buildJsonObject { put("id", id) })
            }
            parts.take(2) == listOf("connections", "sign-in") && parts.size >= 3 -> {
                val attempt = signIns[parts[2]] ?: return reply(x, 404, error("CONNECTION_SIGN_IN_NOT_FOUND"))
                when (parts.getOrNull(3)) {
                    "code" -> json(x).let {
                        if (it.text("state") == attempt.state && it.text("code") != null) attempt.status = "done"
                        else { attempt.status = "failed"; attempt.error = "CONNECTION_SIGN_IN_STATE_MISMATCH" }
                    }
                    "cancel" -> { attempt.status = "failed"; attempt.error = "CONNECTION_SIGN_IN_CANCELLED" }
                }
                reply(x, 200, buildJsonObject {
                    put("state", attempt.status)
                    put("open", "$url/authorize?state=${attempt.state}&redirect_uri=" +
                        URLEncoder.encode(attempt.redirectUri, "UTF-8"))
                    put("error", attempt.error)
                })
            }
            method == "POST" && path == "/v1/voice" -> reply(x, 200, x.requestBody.readBytes(), "application/json")
            method == "POST" && path == "/v1/speech" -> {
                val wav = x.requestBody.readBytes()
                val riff = wav.size >= 44 && String(wav, 0, 4) == "RIFF"
                if (!riff) return reply(x, 400, error("AUDIO_INVALID"))
                // 16 kHz mono PCM16: 32 bytes a millisecond.
                reply(x, 200, buildJsonObject { put("transcript", ""); put("audio_ms", (wav.size - 44) / 32) })
            }
            parts[0] == "preview" && parts.size >= 2 -> preview(x, parts[1].toInt(), parts.drop(2).joinToString("/"))
            else -> reply(x, 404, error("NOT_FOUND"))
        }
    }

    /** Forwards a preview request to the page served on 127.0.0.1:[port]. */
    private fun preview(x: HttpExchange, port: Int, rest: String) {
        val query = x.requestURI.rawQuery?.let { "?$it" } ?: ""
        val conn = URL("http://127.0.0.1:$port/$rest$query").openConnection() as HttpURLConnection
        conn.requestMethod = x.requestMethod
        conn.instanceFollowRedirects = false
        x.requestHeaders.getFirst("Cookie")?.let { conn.setRequestProperty("Cookie", it) }
        val body = x.requestBody.readBytes()
        if (body.isNotEmpty()) {
            conn.doOutput = true
            conn.outputStream.use { it.write(body) }
        }
        val status = conn.responseCode
        val bytes = (if (status >= 400) conn.errorStream else conn.inputStream)?.use { it.readBytes() } ?: ByteArray(0)
        conn.headerFields.filterKeys { it != null && it.lowercase() !in setOf("content-length", "transfer-encoding", "date") }
            .forEach { (k, vs) -> x.responseHeaders[k] = vs }
        reply(x, status, bytes, conn.contentType ?: "application/octet-stream")
    }

    private fun view(mission: Mission) = buildJsonObject {
        put("mission_id", mission.id)
        put("version", mission.version)
        put("question_id", mission.question)
        putJsonArray("said") { mission.said.forEach { add(JsonPrimitive(it)) } }
        putJsonArray("attachments") { mission.files.forEach { add(JsonPrimitive(it)) } }
    }

    private fun files(body: JsonObject) = (body["attachments"] as? List<*>).orEmpty().map { (it as JsonPrimitive).content }.toMutableList()

    /** Whether every upload the body names is held. */
    private fun held(body: JsonObject): Boolean = files(body).all { uploads.containsKey(it) }

    private fun json(x: HttpExchange): JsonObject = Json.parseToJsonElement(x.requestBody.readBytes().decodeToString()) as JsonObject

    private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    private fun error(code: String) = buildJsonObject { put("error", code) }

    private fun reply(x: HttpExchange, status: Int, body: JsonElement) =
        reply(x, status, body.toString().toByteArray(), "application/json")

    private fun reply(x: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        x.responseHeaders.set("Content-Type", type)
        x.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) x.responseBody.use { it.write(bytes) }
    }

    companion object {
        private val TYPES = mapOf("pdf" to "application/pdf", "txt" to "text/plain", "md" to "text/markdown",
            "csv" to "text/csv", "json" to "application/json", "png" to "image/png", "jpg" to "image/jpeg")
        private val rng = SecureRandom()

        private fun random(n: Int) = ByteArray(n).also(rng::nextBytes)
        private fun hex(n: Int) = random(n).joinToString("") { "%02x".format(it) }
        private fun sha256Hex(bytes: ByteArray) =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        /** One self-signed key for 127.0.0.1, made with the JDK's keytool at first start. */
        private val keys: KeyStore by lazy {
            val file = File.createTempFile("daemon", ".p12").apply { delete(); deleteOnExit() }
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val made = ProcessBuilder(keytool, "-genkeypair", "-alias", "daemon", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "2", "-dname", "CN=stand-in", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", file.path, "-storepass", "stand-in", "-keypass", "stand-in")
                .redirectErrorStream(true).start()
            check(made.waitFor() == 0) { made.inputStream.readBytes().decodeToString() }
            KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, "stand-in".toCharArray()) } }
        }

        /** Starts a daemon on a free loopback port. */
        fun start(): Daemon {
            val context = SSLContext.getInstance("TLS")
            context.init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, "stand-in".toCharArray()) }.keyManagers,
                null, null)
            val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            server.httpsConfigurator = HttpsConfigurator(context)
            return Daemon(server, sha256Hex(keys.getCertificate("daemon").publicKey.encoded))
        }
    }
}
