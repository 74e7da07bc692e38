/*
 * Turns a pairing link or JSON text into a PairingPayload, and rejects anything malformed by
 * throwing PairingError with a code string. fromLink strips the fixed prefix, base64url-decodes
 * the rest and passes the text to parse. parse decodes strict JSON and then calls validate before
 * returning. validate checks its rules in a fixed order, so the first failing rule decides the
 * error code. host and port parse url again on every read.
 */
package ai.quatalia.client

import java.net.URI
import java.util.Base64
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class PairingPayload(
    val v: Int,
    @SerialName("installation_id") val installationId: String,
    val url: String,
    @SerialName("pin_algorithm") val pinAlgorithm: String,
    @SerialName("pin_sha256") val pinSha256: String,
    @SerialName("enrollment_id") val enrollmentId: String,
    val secret: String,
    @SerialName("expires_ms") val expiresMs: Long,
    val label: String,
) {
    // IPv6 literals come back from URI wrapped in brackets
    val host: String
        get() = URI(url).host.trim('[', ']')
    /**
     * URI reports -1 when the URL gives no port, and validate rejects that because it requires a
     * port in 1024..65535.
     */
    val port: Int
        get() = URI(url).port

    fun validate() {
        // Version is checked first, so a payload whose v is not 1 reports PAIRING_VERSION even
        // when other fields are also bad.
        check(v == 1, "PAIRING_VERSION")
        check(HEX64.matches(installationId), "PAIRING_PAYLOAD_INVALID")
        check(pinAlgorithm == PIN_ALGORITHM && HEX64.matches(pinSha256), "PAIRING_PIN_INVALID")
        check(ENROLLMENT.matches(enrollmentId) && SECRET.matches(secret) && LABEL.matches(label), "PAIRING_PAYLOAD_INVALID")
        val uri = try { URI(url) } catch (_: Exception) { throw PairingError("PAIRING_URL_INVALID") }
        // Only an https origin with an explicit port passes: the path may be empty or a single
        // slash, and any query, fragment or user info fails.
        check(uri.scheme == "https" && uri.host != null && uri.port in 1024..65535 &&
            (uri.rawPath.isNullOrEmpty() || uri.rawPath == "/") && uri.rawQuery == null && uri.rawFragment == null &&
            uri.rawUserInfo == null, "PAIRING_URL_INVALID")
        // Brackets are stripped as in host, so [fd00::1] is tested as fd00::1.
        check(isPrivateLiteral(uri.host.trim('[', ']')), "PAIRING_HOST_NOT_PRIVATE")
    }

    private fun check(ok: Boolean, code: String) { if (!ok) throw PairingError(code) }

    companion object {
        const val PIN_ALGORITHM = "spki-sha256"
        const val LINK_PREFIX = "quatalia://pair?p="
        const val MAX_BYTES = 4096
        private val HEX64 = Regex("^[0-9a-f]{64}$")
        private val ENROLLMENT = Regex("^enroll-[0-9a-f]{32}$")
        private val SECRET = Regex("^[A-Za-z0-9_-]{43}$")
        private val LABEL = Regex("^[A-Za-z0-9][A-Za-z0-9 ._-]{0,63}$")
        private val BASE64URL = Regex("^[A-Za-z0-9_-]+$")
        /**
         * With unknown keys disallowed, a payload with any extra field fails decoding and is
         * reported as PAIRING_PAYLOAD_INVALID.
         */
        private val json = Json { ignoreUnknownKeys = false }

        fun parse(text: String): PairingPayload {
            // The limit counts characters of text and is applied before any JSON decoding.
            if (text.length > MAX_BYTES) throw PairingError("PAIRING_PAYLOAD_TOO_LARGE")
            val payload = try {
                json.decodeFromString<PairingPayload>(text)
            } catch (_: Exception) {
                throw PairingError("PAIRING_PAYLOAD_INVALID")
            }
            payload.validate()
            return payload
        }

        fun fromLink(link: String): PairingPayload {
            if (!link.startsWith(LINK_PREFIX) || link.length > 8192) {
                throw PairingError("PAIRING_LINK_INVALID")
            }
            val encoded = link.substring(LINK_PREFIX.length)
            // The pattern allows no '=' padding and no empty body, and the URL decoder then reads
            // the unpadded text.
            if (!BASE64URL.matches(encoded)) throw PairingError("PAIRING_LINK_INVALID")
            val bytes = try { Base64.getUrlDecoder().decode(encoded) } catch (_: IllegalArgumentException) { throw PairingError("PAIRING_LINK_INVALID") }
            return parse(String(bytes, Charsets.UTF_8))
        }

        fun isPrivateLiteral(host: String): Boolean {
            Regex("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$").matchEntire(host)?.let {
                val o = it.groupValues.drop(1).map(String::toInt)
                if (o.any { octet -> octet > 255 }) return false
                return o[0] == 10 || o[0] == 127 || (o[0] == 172 && o[1] in 16..31) || (o[0] == 192 && o[1] == 168)
            }
            val lower = host.lowercase()
            // IPv6 text passes only as ::1 or with a first group of fcXX or fdXX, for example
            // fd12:3456::1.
            return lower.matches(Regex("^[0-9a-f:]+$")) && ":" in lower &&
                (lower == "::1" || Regex("^f[cd][0-9a-f]{2}:").containsMatchIn(lower))
        }

        fun isTailnetLiteral(host: String): Boolean {
            Regex("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$").matchEntire(host)?.let {
                val parts = it.groupValues.drop(1)
                // Unlike in isPrivateLiteral, octets with leading zeros such as 010 are rejected
                // here.
                if (parts.any { part -> part.length > 1 && part.startsWith("0") }) return false
                val o = parts.map(String::toInt)
                return o.all { octet -> octet <= 255 } && o[0] == 100 && o[1] in 64..127
            }
            val lower = host.lowercase()
            // Matching is case-insensitive because host is lowercased before the prefix test.
            return lower.matches(Regex("^[0-9a-f:]+$")) && lower.startsWith("fd7a:115c:a1e0:")
        }
    }
}
