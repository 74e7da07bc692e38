package ai.quatalia.client

import kotlinx.serialization.Serializable

/**
 * The result of pairing with a core: its address, certificate pin, the ids of this
 * install and client, and the token with its expiry.
 */
@Serializable
data class Pairing(
    /** The core's address. */
    val url: String,
    /** SHA-256 pin of the core's certificate. */
    val pinSha256: String,
    /** Id of this install. */
    val installationId: String,
    val clientId: String,
    /** Auth token. */
    val token: String,
    /** Token expiry, in milliseconds. */
    val expiresMs: Long,
    /** Label of the paired host. */
    val hostLabel: String,
    /** Optional home base URL. */
    val homeUrl: String? = null,
    /** Optional away base URL. */
    val awayUrl: String? = null,
    /** Optional key for the away route. */
    val awayKey: String? = null,
    val look: String? = null,
    val name: String? = null,
) {
    /** Name to show, falling back to "Quatalia" when none was given. */
    val shownName: String get() = name ?: "Quatalia"
}
