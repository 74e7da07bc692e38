package ai.quatalia.client

import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate

import javax.net.ssl.X509TrustManager

/**
 * TLS certificate pinning by public-key fingerprint: the SHA-256 hex of the
 * leaf certificate's encoded public key must match [pinSha256]. No CA chain
 * or server-name validation is done; the leaf's validity period is still
 * checked after the key matches.
 *
 * Also exposes what the handshake actually saw ([presented]/[pinRejected])
 * so a failed connect's error can tell a missing or mismatched key apart
 * from plain unreachability.
 */
class SpkiPinTrustManager(private val pinSha256: String) : X509TrustManager {
    @Volatile var presented: Boolean = false
        private set
    /**
     * Set only for a missing leaf or a key mismatch; an expired or not-yet-valid leaf fails
     * without it.
     */
    @Volatile var pinRejected: Boolean = false
        private set

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        // Set before any check, so even a rejected handshake shows that a certificate chain
        // arrived.
        presented = true
        val leaf = chain?.firstOrNull() ?: run {
            pinRejected = true
            throw CertificateException("QUATALIA_NO_CERTIFICATE")
        }
        val actual = sha256Hex(leaf.publicKey.encoded)
        // Compares lowercase hex text in time independent of where it differs, so the pin must be
        // lowercase hex too.
        if (!MessageDigest.isEqual(actual.toByteArray(), pinSha256.toByteArray())) {
            pinRejected = true
            throw CertificateException("QUATALIA_PIN_MISMATCH")
        }
        // The key matched; the certificate must also be within its validity period.
        leaf.checkValidity()
    }

    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        throw CertificateException("QUATALIA_CLIENT_TRUST_UNSUPPORTED")
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()

    companion object {
        fun sha256Hex(bytes: ByteArray): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
            return digest.joinToString("") { "%02x".format(it) }
        }
    }
}
