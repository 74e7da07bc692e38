package ai.quatalia.client

import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.security.SecureRandom
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException

/**
 * Cert-pinned HTTPS transport to the paired runner.
 *
 * Ordinary requests are limited to an allowlisted path grammar, responses
 * are size-capped, and every route is checked against the SPKI pin. Only
 * https bases on private literals (tailnet literals for the away route)
 * are accepted and no redirect is followed. On failure the request is
 * tried on the next route in a fixed order, with the same pinned trust.
 */
class PinnedTransport(
    baseUrl: String,
    private val pinSha256: String,
    private val timeoutMs: Int = 8_000,
    homeUrl: String? = null,
    /** Optional "away" route URL; its host must be a tailnet literal. */
    awayUrl: String? = null,
    /** Optional door resolver: asked on each attempt for the local door's
     * loopback port; null when there is no door. */
    private val door: (() -> Int?)? = null,
) {
    private val paired = URL(baseUrl.trimEnd('/'))
    // Routes in fixed rank order (cable → home-network → away → door); a
    // missing optional URL omits its route.
    private val named: List<Pair<String, URL?>> = listOfNotNull(
        "cable" to paired,
        homeUrl?.let { "home-network" to URL(it.trimEnd('/')) },
        awayUrl?.let { "away" to URL(it.trimEnd('/')) },
        door?.let { "door" to null }, // port resolved live per attempt
    )
    /**
     * This is an index into named. route and the ladder start both read it.
     */
    @Volatile private var preferred = 0
    // When the door became the preferred route; after DOOR_RECHECK_NS the
    // ladder starts from the cable again.
    @Volatile private var doorSince = 0L
    // Sent as the Host header on door requests; not a DNS name.
    private val doorAuthority = "away.quatalia.invalid"
    init {
        // Every configured route must be https on a private literal
        // (the away route: a tailnet literal).
        named.forEach { (name, u) ->
            if (u == null) return@forEach // door's URL is resolved live
            // Brackets are stripped so an IPv6 literal reaches the literal checks bare.
            val host = u.host.trim('[', ']')
            val ok = if (name == "away") PairingPayload.isTailnetLiteral(host) else PairingPayload.isPrivateLiteral(host)
            // The first bad route aborts construction, so no transport exists with an unchecked
            // route.
            if (u.protocol != "https" || !ok) throw TransportError("HOST_NOT_PRIVATE")
        }
    }

    /** The route that answered last ("cable" | "home-network" | "away" | "door"). */
    val route: String get() = named[preferred].first

    fun request(method: String, path: String, body: String? = null, token: String? = null): HttpResult {
        val result = send(method, path, body?.toByteArray(Charsets.UTF_8), "application/json", token, timeoutMs, MAX_RESPONSE)
        // Invalid UTF-8 in the response is replaced, not rejected.
        return HttpResult(result.status, String(result.bytes, Charsets.UTF_8))
    }

    /** Long-wait GET: the read timeout is clamped to 1 s..[MAX_WAIT_MS]. */
    fun waitingRequest(path: String, token: String?, readTimeoutMs: Int): HttpResult {
        // Example: 500 becomes 1,000 and 30,000 becomes 20,000.
        val read = readTimeoutMs.coerceIn(1_000, MAX_WAIT_MS)
        val result = send("GET", path, null, "application/json", token, readTimeoutMs = read, MAX_RESPONSE)
        return HttpResult(result.status, String(result.bytes, Charsets.UTF_8))
    }

    /** The voice channel: a JSON POST to `/v1/voice` with a wider response
     * cap and a read timeout clamped to 1 s..[VOICE_TIMEOUT_MS]. */
    fun voice(body: String, token: String?, readTimeoutMs: Int = VOICE_TIMEOUT_MS): HttpBytes =
        send("POST", "/v1/voice", body.toByteArray(Charsets.UTF_8), "application/json", token,
            readTimeoutMs.coerceIn(1_000, VOICE_TIMEOUT_MS), MAX_VOICE)

    /** The files lane: a GET through the runner with the larger
     * [MAX_FILE] cap and [FILE_TIMEOUT_MS]. */
    fun file(path: String, token: String?): HttpBytes = send("GET", path, null, "application/json", token, FILE_TIMEOUT_MS, MAX_FILE)

    /** The preview lane: forwards a request to a local dev-server port via
     * `/v1/preview`. Method, port, path, query, body size and cookie are
     * validated before any socket opens. */
    fun page(
        method: String,
        port: Int,
        rest: String,
        query: String?,
        body: ByteArray?,
        contentType: String?,
        token: String?,
        cookie: String? = null,
    ): HttpBytes {
        if (method !in PAGE_METHODS ||
            port !in 1024..65535 ||
            !PAGE_REST.matches(rest) ||
            rest.split('/').any { it == ".." || it == "." } ||
            query != null && !PAGE_QUERY.matches(query) ||
            body != null && body.size > MAX_FILE ||
            cookie != null && !PAGE_COOKIE.matches(cookie)
        ) {
            throw TransportError("PATH_DENIED")
        }
        // A null query adds no "?".
        val queryText = query?.let { "?$it" }.orEmpty()
        return send(
            method,
            "/v1/preview/$port/$rest$queryText",
            body,
            contentType ?: "application/octet-stream",
            token,
            FILE_TIMEOUT_MS,
            MAX_FILE,
            page = true,
            cookie = cookie,
        )
    }

    /** POSTs WAV bytes to `/v1/speech`; the body is capped at [MAX_AUDIO]. */
    fun audio(path: String, wav: ByteArray, token: String?): HttpResult {
        // Only the speech path is accepted, whatever the caller passes.
        if (path != "/v1/speech" || wav.size > MAX_AUDIO) throw TransportError("AUDIO_DENIED")
        val result = send("POST", path, wav, "audio/wav", token, AUDIO_TIMEOUT_MS, MAX_RESPONSE)
        return HttpResult(result.status, String(result.bytes, Charsets.UTF_8))
    }

    private fun send(
        method: String,
        path: String,
        body: ByteArray?,
        contentType: String,
        token: String?,
        readTimeoutMs: Int,
        limit: Int,
        page: Boolean = false,
        cookie: String? = null,
    ): HttpBytes {
        // Ordinary calls: GET/POST on the path grammar only. Preview builds
        // and validates its own paths and methods.
        if (!page && method != "GET" && method != "POST") throw TransportError("METHOD_DENIED")
        // Preview paths skip this grammar; page() has already validated them.
        if (!page && !PATH.matches(path)) throw TransportError("PATH_DENIED")
        // A door preference expires after DOOR_RECHECK_NS.
        if (named[preferred].first == "door" &&
            System.nanoTime() - doorSince > DOOR_RECHECK_NS
        ) preferred = 0
        // The preferred route first, then the others in rank order.
        val ladder = Routes.order(named.size, preferred)
        // Keyed by route index and kept in attempt order, so the report sees the failures in the
        // order they were tried.
        val transportFailures = LinkedHashMap<Int, TransportError>()
        ladder.forEachIndexed { position, index ->
            val name = named[index].first
            val isDoor = name == "door"
            // Fixed URL, else the door's loopback port resolved for this attempt.
            val base = named[index].second
                ?: door?.invoke()?.let { URL("https://127.0.0.1:$it") }
                ?: run { transportFailures[index] = TransportError("UNREACHABLE"); return@forEachIndexed }
            // URL.host keeps IPv6 brackets. Both sides of the hostname comparison are trimmed the
            // same way.
            val pinHost = base.host.trim('[', ']')
            // Every route is trusted only through the same pin.
            val trust = SpkiPinTrustManager(pinSha256)
            // The path starts with "/", so it replaces any path on the base. Only the scheme, host
            // and port of the route survive.
            val connection = (URL(base, path)).openConnection() as HttpsURLConnection
            // A fresh context and trust manager for each attempt means pinRejected and presented
            // describe only this route's handshake.
            val tls = SSLContext.getInstance("TLS")
            tls.init(null, arrayOf(trust), SecureRandom())
            connection.sslSocketFactory = tls.socketFactory
            // The host must be exactly the route's literal; the pin still
            // decides on every route.
            connection.hostnameVerifier = HostnameVerifier { h: String, _ ->
                h.trim('[', ']') == pinHost
            }
            connection.requestMethod = method
            // Branch order matters. Home-network is always capped at FAILOVER_CONNECT_MS, even
            // when it is tried last. Away is capped only when another route follows it. With
            // timeoutMs 8,000: away not last gets 6,000, away last gets 8,000, door last gets
            // 15,000.
            connection.connectTimeout = when {
                name == "home-network" -> minOf(timeoutMs, FAILOVER_CONNECT_MS)
                // The last route gets at least the full configured budget;
                // the door gets at least DOOR_CONNECT_MS.
                position == ladder.size - 1 ->
                    maxOf(timeoutMs, if (isDoor) DOOR_CONNECT_MS else 0)
                name == "away" -> minOf(timeoutMs, AWAY_CONNECT_MS)
                isDoor -> DOOR_CONNECT_MS
                else -> minOf(timeoutMs, 2_500)
            }
            // Door requests get at least DOOR_CONNECT_MS to read.
            connection.readTimeout = if (isDoor) maxOf(readTimeoutMs, DOOR_CONNECT_MS) else readTimeoutMs
            connection.useCaches = false
            // A redirect comes back as its 3xx status instead of moving the request to another
            // host.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept", if (page) "*/*" else "application/json")
            // Door requests carry the fixed door authority as Host.
            if (isDoor) connection.setRequestProperty("Host", doorAuthority)
            if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
            if (page && cookie != null) connection.setRequestProperty("Cookie", cookie)
            if (body != null) {
                connection.doOutput = true
                // Sends a Content-Length without buffering the body. This has to be set before
                // connect().
                connection.setFixedLengthStreamingMode(body.size)
                connection.setRequestProperty("Content-Type", contentType)
            }
            try {
                // Connects before any body is written, so a handshake failure is recorded for this
                // route and the ladder moves on. Once connected, errors from exchange propagate
                // and no further route is tried.
                connection.connect()
            } catch (e: IOException) {
                connection.disconnect()
                transportFailures[index] = TransportError(
                    Routes.handshakeFailure(
                        index,
                        e is SSLException && trust.pinRejected,
                        e is SSLException && trust.presented,
                    ),
                    e,
                )
                return@forEachIndexed
            }
            // Remember the route that connected.
            if (isDoor && preferred != index) doorSince = System.nanoTime()
            preferred = index
            return exchange(connection, trust, body, limit, page)
        }
        throw Routes.reported(transportFailures)
    }

    /** Runs the request over a connected socket, reads the capped response
     * and classifies failures; a pin rejection outranks other TLS errors. */
    private fun exchange(
        connection: HttpsURLConnection,
        trust: SpkiPinTrustManager,
        body: ByteArray?,
        limit: Int,
        page: Boolean = false,
    ): HttpBytes {
        return try {
            if (body != null) connection.outputStream.use { it.write(body) }
            val status = connection.responseCode
            // Status 400 and above is read from errorStream, which may be null.
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            // Preview only: every named response header, one pair per value.
            // Other responses carry no headers.
            val headers = if (!page) emptyList() else
                connection.headerFields.orEmpty()
                    .filterKeys { it != null }
                    .flatMap { (k, vs) -> vs.map { k to it } }
            // A missing stream, as on HEAD or an empty error body, yields zero bytes rather than
            // failing.
            val bytes = stream?.use { readLimited(it, limit) } ?: ByteArray(0)
            HttpBytes(status, bytes, headers)
        } catch (e: SSLException) {
            throw TransportError(
                when {
                    // Pin rejection is checked first, so it wins over a generic TLS failure.
                    trust.pinRejected -> "PIN_OR_TLS_FAILED"
                    trust.presented -> "TLS_FAILED"
                    else -> "UNREACHABLE"
                },
                e,
            )
        } catch (e: IOException) {
            throw TransportError("UNREACHABLE", e)
        } finally {
            // Runs after the response is fully read or on failure, so no connection stays open.
            connection.disconnect()
        }
    }

    private fun readLimited(stream: InputStream, limit: Int): ByteArray {
        // Reads one byte past the cap, so a response of exactly limit bytes passes and a longer
        // one is caught without buffering the rest. With MAX_RESPONSE that is at most 524,289
        // bytes read.
        val data = stream.readNBytes(limit + 1)
        if (data.size > limit) throw TransportError("RESPONSE_TOO_LARGE")
        return data
    }

    companion object {
        const val MAX_RESPONSE = 512 * 1024
        const val MAX_VOICE = 1_441_000
        const val VOICE_TIMEOUT_MS = 25_000
        const val MAX_WAIT_MS = 20_000
        // Body cap for the binary WAV upload.
        const val MAX_AUDIO = 484_096
        const val AUDIO_TIMEOUT_MS = 30_000
        /** Connect bound for the home-network route before failing over. */
        const val FAILOVER_CONNECT_MS = 2_500
        /** Connect bound for the away route when it is not the last one tried. */
        const val AWAY_CONNECT_MS = 6_000
        /** Minimum connect and read budget for the door route. */
        const val DOOR_CONNECT_MS = 15_000
        /** How long the door stays the preferred route before the ladder
         * starts from the cable again. */
        const val DOOR_RECHECK_NS = 120_000_000_000L
        /** Rides in the Host header on door calls — not a DNS name. */
        const val DOOR_HOST = "away.quatalia.invalid"
        // Ordinary request paths: /health or /v1/..., with an optional simple
        // query; no dots, so ".." cannot get through.
        private val PATH = Regex("^/(health|v1/[A-Za-z0-9/_-]{1,120})(\\?[a-z0-9=&]{1,80})?$")
        // Preview and file lane size cap (8 MiB), both ways.
        const val MAX_FILE = 8_388_608
        private val PAGE_METHODS = setOf("GET", "HEAD", "POST", "PUT", "DELETE")
        private val PAGE_REST = Regex("^[A-Za-z0-9._~!\$&'()*+,;=:@%/-]{0,1024}$")
        private val PAGE_QUERY = Regex("^[A-Za-z0-9._~!\$&'()*+,;=:@%/?-]{1,2048}$")
        // Printable ASCII only — no CR/LF splitting.
        private val PAGE_COOKIE = Regex("^[\\x20-\\x7E]{1,4096}\$")
        const val FILE_TIMEOUT_MS = 60_000
    }
}
