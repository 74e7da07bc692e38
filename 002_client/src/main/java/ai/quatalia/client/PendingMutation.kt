package ai.quatalia.client

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * One shape serves every kind, so fields a kind does not use default to null.
 */
@Serializable
internal data class PendingMutation(
    val kind: String,
    val requestId: String? = null,
    val goal: String? = null,
    val missionId: String? = null,
    val expectedVersion: Long? = null,
    val questionId: String? = null,
    val text: String? = null,
    val origin: String? = null,
) {
    /// Verdadero sólo si ni el cliente ni la mutación pendiente fueron
    /// reemplazados desde el envío.
    fun isCurrent(sentWith: QuataliaApi, currentClient: QuataliaApi?, currentPending: PendingMutation?): Boolean =
        sentWith === currentClient && this === currentPending

    /**
     * Only "create", "steer" and "answer" are sent, and a null field a kind needs throws
     * NullPointerException. Any other kind throws ApiError with code 0.
     */
    fun send(client: QuataliaApi): JsonObject = when (kind) {
        "create" -> client.createMission(requestId!!, goal!!, origin)
        "steer" -> client.steer(
            missionId!!,
            requestId!!,
            text!!,
        )
        "answer" -> client.answer(
            missionId!!,
            expectedVersion!!,
            questionId!!,
            text!!,
        )
        else -> throw ApiError(0, "PENDING_REQUEST_INVALID")
    }
}
