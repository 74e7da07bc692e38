package ai.quatalia.client

import kotlinx.serialization.Serializable

/**
 * A file attached to a message that has not been sent yet.
 *
 * [id] and [sha256] are optional and default to null.
 */
@Serializable
data class PendingFile(
    val path: String,
    val name: String,
    val type: String,
    val size: Long,
    val id: String? = null,
    val sha256: String? = null,
)
