package ai.quatalia.client

/**
 * Credentials of an enrolled client.
 */
data class Enrollment(
    val clientId: String,
    val token: String,
    /** Expiry time of [token], in milliseconds. */
    val expiresMs: Long,
    val installationId: String,
)
