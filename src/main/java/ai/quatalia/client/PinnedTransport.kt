package ai.quatalia.client

import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.net.URLEncoder
import java.security.SecureRandom
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException

/**
 * Quatalia's pinned HTTPS client. Every call is bounded: allowlisted methods
 * and paths, fixed content types, timeouts and response sizes. The
 * SPKI-pin trust manager ties each session to the paired certificate, and
 * the hostname verifier accepts only the host the route itself names.
 *
 * Routes are walked in the order [Routes.order] gives, starting from the one
 * that last answered: the cable, the home-network reach, the away reach and
 * the door (a loopback port asked for on every dial, addressed under a fixed
 * authority). Every direct route must be https on a private literal, or on a
 * tailnet literal for the away reach. The last route that answered is
 * remembered so polling does not re-walk a dead route every cycle.
 */
class PinnedTransport(
    baseUrl: String,
    private val pinSha256: String,
    private val timeoutMs: Int = 8000,
    /** The user's home-network reach, if any. */
    homeUrl: String? = null,
    /** The away reach, if any; its host must be a tailnet literal. */
    awayUrl: String? = null,
    /**
     * The door: returns the loopback port it is reachable on, or null while
     * unavailable. Asked on every dial through it.
     */
    private val door: (() -> Int?)? = null,
) {
    private val paired = URL(baseUrl.trimEnd('/'))
    private val bases: List<Pair<String, URL?>> = buildList {
        add("cable" to paired)
        if (homeUrl != null) add("home-network" to URL(homeUrl.trimEnd('/')))
        if (awayUrl != null) add("away" to URL(awayUrl.trimEnd('/')))
        // ("door" to null): each dial asks the door for its current port.
        if (door != null) add("door" to null)
    }
    /** Index of the route that last answered — the connect order of choice. */
    @Volatile private var preferred = 0
    /** Nanotime of the last switch to the door — after DOOR_RECHECK_NS the
     * order restarts at the first route so a direct route is picked up again. */
    @Volatile private var doorSince = 0L

    init {
        for ((name, url) in bases) {
            if (url == null) continue
            // URL.host keeps the brackets around an IPv6 literal; they are removed before the
            // private or tailnet check.
            val host = url.host.trim('[', ']')
            val allowed = if (name == "away") PairingPayload.isTailnetLiteral(host) else PairingPayload.isPrivateLiteral(host)
            // Any non-https or non-private direct route fails construction, so no instance exists
            // with such a route.
            if (url.protocol != "https" || !allowed) throw TransportError("HOST_NOT_PRIVATE")
        }
    }

    /** Name of the route that last answered. */
    val route: String
        get() = bases[preferred].first

    fun request(method: String, path: String, body: String? = null, token: String? = null): HttpResult {
        val raw = send(method, path, body?.toByteArray(Charsets.UTF_8), "application/json", token, timeoutMs, MAX_RESPONSE)
        return HttpResult(raw.status, String(raw.bytes, Charsets.UTF_8))
    }

    /** A long poll: the read deadline is the caller's, clamped to
     * 1 s..[MAX_WAIT_MS]. A timeout surfaces as TransportError("UNREACHABLE"). */
    fun waitingRequest(path: String, token: String?, readTimeoutMs: Int): HttpResult {
        // A 500 ms request becomes 1000 ms; a 60000 ms request becomes 20000 ms.
        val raw = send("GET", path, null, "application/json",
            token, readTimeoutMs.coerceIn(1000, MAX_WAIT_MS), MAX_RESPONSE)
        return HttpResult(raw.status, String(raw.bytes, Charsets.UTF_8))
    }

    /** One voice exchange on the fixed /v1/voice path, with its own size cap
     *  and a read deadline clamped to 1 s..[VOICE_TIMEOUT_MS]. */
    fun voice(body: String, token: String?, readTimeoutMs: Int = VOICE_TIMEOUT_MS): HttpBytes =
        send("POST", "/v1/voice", body.toByteArray(Charsets.UTF_8), "application/json",
            token, readTimeoutMs.coerceIn(1000, VOICE_TIMEOUT_MS), MAX_VOICE)

    /**
     * File download: a GET of an allowlisted path, read up to [MAX_FILE], or
     * up to [MAX_SENT] with a longer deadline when [sent] is set. Larger
     * answers fail as RESPONSE_TOO_LARGE, never a silent truncation.
     */
    fun file(path: String, token: String?, sent: Boolean = false): HttpBytes =
        send("GET", path, null, "application/json",
            token, if (sent) SEND_TIMEOUT_MS else FILE_TIMEOUT_MS, if (sent) MAX_SENT else MAX_FILE)

    /**
     * Uploads raw bytes as one POST to /v1/attachments. Empty or over
     * [MAX_SENT] refuses before any connection (FILE_DENIED). [name] travels
     * percent-encoded and bounded in X-Quatalia-Name; [progress] gets the
     * running count of bytes written.
     */
    fun attachment(bytes: ByteArray, name: String, token: String?,
                   progress: ((Long) -> Unit)? = null): HttpResult {
        // Refused before any route is dialled, so no connection is opened for an empty or oversize
        // upload.
        if (bytes.isEmpty() || bytes.size > MAX_SENT) throw TransportError("FILE_DENIED")
        // URLEncoder writes spaces as '+', which are turned into %20. The 255 cap counts
        // characters before encoding.
        val encodedName = URLEncoder.encode(name.take(255), "UTF-8").replace("+", "%20")
        val raw = send("POST", "/v1/attachments", bytes, "application/octet-stream",
            token, SEND_TIMEOUT_MS, MAX_RESPONSE, name = encodedName,
            onProgress = progress)
        return HttpResult(raw.status, String(raw.bytes, Charsets.UTF_8))
    }

    /**
     * Dev preview: a request to `/v1/preview/PORT/<rest>` with any of
     * [PAGE_METHODS], with rest/query/cookie bounded and dot segments
     * refused (PATH_DENIED). The response headers come back with the body.
     */
    fun page(method: String, port: Int, rest: String, query: String?, body: ByteArray?,
             contentType: String?, token: String?, cookie: String? = null): HttpBytes {
        // Ports below 1024 are refused. PAGE_REST admits '.' and '%', so ".." and "." segments,
        // written plain or percent-encoded, are caught by the split check instead.
        if (method !in PAGE_METHODS || port !in 1024..65535 || !PAGE_REST.matches(rest) ||
            rest.replace("%2e", ".", ignoreCase = true).replace("%2f", "/", ignoreCase = true)
                .split('/').any { it == ".." || it == "." } || // every dot segment form
            (query != null && !PAGE_QUERY.matches(query)) ||
            (body != null && body.size > MAX_FILE) ||
            (cookie != null && !PAGE_COOKIE.matches(cookie))) throw TransportError("PATH_DENIED")
        val path = "/v1/preview/" + port + "/" + rest + (query?.let { "?" + it } ?: "")
        return send(method, path, body, contentType ?: "application/octet-stream",
            token, FILE_TIMEOUT_MS, MAX_FILE, allowRemote = true, cookie = cookie)
    }

    /** Posts one bounded WAV to /v1/speech; any other path or a larger
     *  WAV is refused as AUDIO_DENIED. */
    fun audio(path: String, wav: ByteArray, token: String?): HttpResult {
        if (path != "/v1/speech" || wav.size > MAX_AUDIO) throw TransportError("AUDIO_DENIED")
        val raw = send("POST", path, wav, "audio/wav", token, AUDIO_TIMEOUT_MS, MAX_RESPONSE)
        return HttpResult(raw.status, String(raw.bytes, Charsets.UTF_8))
    }

    private fun send(method: String, path: String, body: ByteArray?,
                     contentType: String, token: String?, readTimeoutMs: Int,
                     limit: Int, allowRemote: Boolean = false, cookie: String? = null,
                     name: String? = null,
                     onProgress: ((Long) -> Unit)? = null): HttpBytes {
        // Preview calls skip these checks because page() has already validated method and path.
        if (!allowRemote && method != "GET" && method != "POST") throw TransportError("METHOD_DENIED") // preview checks its own methods
        // Every non-preview path must match PATH; the query part allows only lowercase letters,
        // digits, '=' and '&'.
        if (!allowRemote && !PATH.matches(path)) throw TransportError("PATH_DENIED")
        // After DOOR_RECHECK_NS on the door, the walk starts over at the first route.
        if (bases[preferred].first == "door" &&
            System.nanoTime() - doorSince > DOOR_RECHECK_NS) preferred = 0
        val order = Routes.order(bases.size, preferred)
        // Keyed by route index in attempt order, so each route keeps only its latest failure.
        val failures = LinkedHashMap<Int, TransportError>()
        for ((step, i) in order.withIndex()) {
        // The door has no fixed URL: its loopback port is asked for on every dial.
        val base = bases[i].second
            ?: door?.invoke()?.let { URL("https://127.0.0.1:$it") }
        if (base == null) {
            // A door that reports no port counts as unreachable for this walk, and the next route
            // is tried.
            failures[i] = TransportError("UNREACHABLE")
            continue
        }
        val host = base.host.trim('[', ']') // byte-equal to the payload entry for direct URLs
        // Each attempt gets its own trust manager, so pinRejected and presented describe only this
        // dial when failures are classified.
        val trust = SpkiPinTrustManager(pinSha256)
        val conn = (URL(base, path).openConnection() as HttpsURLConnection)
        conn.sslSocketFactory = SSLContext.getInstance("TLS")
            .also { it.init(null, arrayOf(trust), SecureRandom()) }.socketFactory
        // Brackets are trimmed on both sides, so an IPv6 literal matches whether or not the TLS
        // layer passes it bracketed.
        conn.hostnameVerifier = HostnameVerifier { name, _ -> name.trim('[', ']') == host }
        conn.requestMethod = method
        // The home reach and non-final attempts get a short connect budget so
        // a filtered address cannot hold up the walk; the last attempt gets
        // the full budget, at least DOOR_CONNECT_MS when it is the door.
        conn.connectTimeout = when {
            bases[i].first == "home-network" -> minOf(timeoutMs, FAILOVER_CONNECT_MS)
            step == order.size - 1 ->
                maxOf(timeoutMs, if (bases[i].first == "door") DOOR_CONNECT_MS else 0)
            bases[i].first == "away" -> minOf(timeoutMs, AWAY_CONNECT_MS)
            bases[i].first == "door" -> DOOR_CONNECT_MS
            else -> minOf(timeoutMs, FAILOVER_CONNECT_MS)
        }
        // A door attempt never gets less than DOOR_CONNECT_MS to read, even for a short caller
        // deadline.
        conn.readTimeout = if (bases[i].first == "door") maxOf(readTimeoutMs, DOOR_CONNECT_MS) else readTimeoutMs
        conn.useCaches = false
        conn.instanceFollowRedirects = false // a pinned path that 302s must not leave the pin
        conn.setRequestProperty("Accept", if (allowRemote) "*/*" else "application/json")
        // The door is always addressed under the same fixed authority.
        if (bases[i].first == "door") conn.setRequestProperty("Host", DOOR_HOST)
        if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
        if (allowRemote && cookie != null) conn.setRequestProperty("Cookie", cookie)
        // Optional file name hint, already percent-encoded by the caller.
        if (name != null) conn.setRequestProperty("X-Quatalia-Name", name)
        if (body != null) {
            conn.doOutput = true
            // Fixed-length mode sends Content-Length and streams the body rather than buffering
            // it. The length must equal the bytes written.
            conn.setFixedLengthStreamingMode(body.size)
            conn.setRequestProperty("Content-Type", contentType)
        }
        try {
            conn.connect()
        } catch (cause: IOException) {
            // Releases this attempt's connection before the next route is dialled.
            conn.disconnect()
            failures[i] = TransportError(
                Routes.handshakeFailure(i, cause is SSLException && trust.pinRejected,
                    cause is SSLException && trust.presented), cause)
            continue
        }
        // doorSince is stamped only when the door newly becomes the preferred route. Staying on it
        // does not extend the window, so 120 s after the switch the next send starts the walk at
        // route 0 again.
        if (bases[i].first == "door" && preferred != i) doorSince = System.nanoTime()
        preferred = i
        // Once a route has connected, exchange errors are thrown as they are. They are not retried
        // on the remaining routes, and that route stays preferred.
        return exchange(conn, trust, body, limit, allowRemote, onProgress)
        }
        // Every route failed: Routes decides which failure is reported.
        throw Routes.reported(failures)
    }

    private fun exchange(conn: HttpsURLConnection, trust: SpkiPinTrustManager,
                         body: ByteArray?, limit: Int, allowRemote: Boolean = false,
                         onProgress: ((Long) -> Unit)? = null): HttpBytes = try {
        body?.let {
            conn.outputStream.use { out ->
                if (onProgress == null) out.write(it)
                else {
                    // Same bytes, written in SEND_PIECE chunks so the running
                    // count can be reported after each piece.
                    var sent = 0
                    // A 153,600-byte upload reports 65,536, then 131,072, then 153,600.
                    while (sent < it.size) {
                        val n = minOf(SEND_PIECE, it.size - sent)
                        out.write(it, sent, n)
                        sent += n
                        onProgress(sent.toLong())
                    }
                }
            }
        }
        val status = conn.responseCode
        // Error statuses are read from errorStream so the caller still gets the status and body
        // instead of an IOException. A null stream yields an empty body.
        val stream = if (status >= 400) conn.errorStream else conn.inputStream
        // Preview only: every named response header, one pair per value.
        val headers = if (!allowRemote) emptyList() else conn.headerFields.orEmpty()
            .filterKeys { it != null }.flatMap { (k, vs) -> vs.map { k to it } }
        HttpBytes(status, stream?.use { readLimited(it, limit) } ?: ByteArray(0), headers)
    } catch (cause: SSLException) {
        throw TransportError(
            when {
                // A pin mismatch outranks a plain TLS failure; an SSL error before any certificate
                // was presented counts as unreachable.
                trust.pinRejected -> "PIN_OR_TLS_FAILED"
                trust.presented -> "TLS_FAILED"
                else -> "UNREACHABLE"
            },
            cause,
        )
    } catch (cause: IOException) {
        throw TransportError("UNREACHABLE", cause)
    } finally {
        conn.disconnect()
    }

    private fun readLimited(stream: InputStream, limit: Int): ByteArray {
        // Reads one byte past the cap so a body of exactly the cap passes, while one byte more
        // fails instead of being cut short. With MAX_RESPONSE, 524,288 bytes pass and 524,289
        // throw RESPONSE_TOO_LARGE.
        val data = stream.readNBytes(limit + 1)
        if (data.size > limit) throw TransportError("RESPONSE_TOO_LARGE")
        return data
    }

    companion object {
        const val MAX_RESPONSE = 512 * 1024
        const val MAX_VOICE = 1_441_000
        const val VOICE_TIMEOUT_MS = 25_000
        const val MAX_WAIT_MS = 20_000
        const val MAX_AUDIO = 484_096
        const val AUDIO_TIMEOUT_MS = 30_000
        const val FAILOVER_CONNECT_MS = 2500 // a host that is up refuses fast; a filtered address must not hold the walk
        const val AWAY_CONNECT_MS = 6000
        const val DOOR_CONNECT_MS = 15000
        // How long the door stays the route of choice before the walk restarts.
        const val DOOR_RECHECK_NS = 120_000_000_000L
        const val DOOR_HOST = "away.quatalia.invalid" // invalid TLD — can never be a real address
        // No paths outside the allowlist, bounded query characters only.
        private val PATH = Regex("""^/(health|v1/[A-Za-z0-9/_-]{1,120})(\?[a-z0-9=&]{1,80})?$""")
        const val MAX_FILE = 8 * 1024 * 1024
        private val PAGE_METHODS = setOf("GET", "HEAD", "POST", "PUT", "DELETE")
        private val PAGE_REST = Regex("""^[A-Za-z0-9._~!$&'()*+,;=:@%/-]{0,1024}$""") // path chars, '?' split
        private val PAGE_QUERY = Regex("""^[A-Za-z0-9._~!$&'()*+,;=:@%/?-]{1,2048}$""")
        private val PAGE_COOKIE = Regex("""^[\x20-\x7E]{1,4096}$""") // printable ASCII, no CR/LF
        const val FILE_TIMEOUT_MS = 60_000
        const val SEND_TIMEOUT_MS = 180_000
        const val MAX_SENT = 25 * 1024 * 1024

        // chunk size of the observed write — only the reporting cadence
        private const val SEND_PIECE = 64 * 1024

        init {
            // HttpURLConnection drops restricted headers such as Host unless
            // this is set; the door needs its fixed Host header.
            System.setProperty("sun.net.http.allowRestrictedHeaders", "true")
        }
    }
}
