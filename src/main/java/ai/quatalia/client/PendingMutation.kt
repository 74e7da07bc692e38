package ai.quatalia.client

import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class PendingMutation(
  val kind: String,
  val requestId: String? = null,
  val goal: String? = null,
  val missionId: String? = null,
  val expectedVersion: Long? = null,
  val questionId: String? = null,
  val text: String? = null,
  val origin: String? = null,
  val files: List<PendingFile> = emptyList(),
) {
  // True only while this exact instance is still the pending mutation of the
  // client it was sent with.
  fun isCurrent(sentWith: QuataliaApi, currentClient: QuataliaApi?,
               currentPending: PendingMutation?) =
    sentWith === currentClient && this === currentPending

  // If the server reports a missing artifact, every file is uploaded again
  // and the request is retried once.
  fun send(client: QuataliaApi): JsonObject = try {
    go(client, sent(client))
  } catch (e: ApiError) {
    // Retried only once: an error from the second attempt propagates. Without files, uploading
    // again cannot help, so the error is rethrown.
    if (e.code == "ARTIFACT_NOT_FOUND" && files.isNotEmpty()) {
      go(client, sent(client, force = true))
    } else {
      throw e
    }
  }

  /**
   * Fields each kind needs are asserted with !!, so a missing one throws NullPointerException
   * rather than ApiError.
   */
  private fun go(client: QuataliaApi, files: List<Document>): JsonObject = when (kind) {
    "create" -> client.createMission(requestId!!, goal!!, origin, attachments = files)
    "steer" -> client.steer(missionId!!, requestId!!, text!!)
    "answer" -> client.answer(missionId!!, expectedVersion!!, questionId!!, text!!, files)
    else -> throw ApiError(0, "PENDING_REQUEST_INVALID")
  }

  // Files with a complete upload receipt are reused unless forced; the rest
  // are read from disk and uploaded again.
  private fun sent(client: QuataliaApi, force: Boolean = false): List<Document> =
    files.map {
      if (!force && it.id != null && it.sha256 != null) {
        Document(it.id, it.name, 1, it.type, it.size, it.sha256)
      } else {
        // Any read failure, and an empty file, counts as gone and aborts the whole send with
        // ATTACHMENT_GONE.
        val bytes = try { File(it.path).readBytes() } catch (_: Throwable) { null }
        if (bytes == null || bytes.isEmpty()) {
          throw ApiError(410, "ATTACHMENT_GONE")
        }
        client.sendFile(bytes, it.name)
      }
    }
}
