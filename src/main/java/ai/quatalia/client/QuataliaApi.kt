package ai.quatalia.client

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The client of the paired daemon: every call goes over a [PinnedTransport] on the pairing's
 * routes (and the door, when one is given) and carries the pairing's token. A reply outside 2xx
 * throws [ApiError] with the reply's "error" code.
 */
class QuataliaApi(pairing: Pairing, door: (() -> Int?)? = null) {
    private val token = pairing.token
    private val transport = PinnedTransport(
        pairing.url, pairing.pinSha256, homeUrl = pairing.homeUrl, awayUrl = pairing.awayUrl, door = door,
    )

    /** Starts a mission with the owner's goal and the uploaded documents; gives the reply. */
    fun createMission(requestId: String, goal: String, origin: String?,
                      attachments: List<Document> = emptyList()): JsonObject =
        post("/v1/missions", buildJsonObject {
            put("request_id", requestId)
            put("goal", goal)
            put("origin", origin)
            put("attachments", ids(attachments))
        })

    /** Steers a running mission with more words. */
    fun steer(missionId: String, requestId: String, text: String): JsonObject =
        post("/v1/missions/$missionId/steer", buildJsonObject {
            put("request_id", requestId)
            put("text", text)
        })

    /** Answers a mission's question, at the version the answer was written against. */
    fun answer(missionId: String, expectedVersion: Long, questionId: String, text: String,
               attachments: List<Document> = emptyList()): JsonObject =
        post("/v1/missions/$missionId/answer", buildJsonObject {
            put("expected_version", expectedVersion)
            put("question_id", questionId)
            put("text", text)
            put("attachments", ids(attachments))
        })

    /** Uploads one file and gives the document the daemon keeps of it. */
    fun sendFile(bytes: ByteArray, name: String): Document {
        val reply = checked(transport.attachment(bytes, name, token))
        return Document.of(reply) ?: throw ApiError(200, "ATTACHMENT_INVALID")
    }

    /** Starts a connection's browser sign-in; gives the attempt's id. */
    fun connectionSignIn(name: String?, url: String?, server: String?, redirectUri: String): String {
        val reply = post("/v1/connections/sign-in", buildJsonObject {
            put("name", name)
            put("url", url)
            put("server", server)
            put("redirect_uri", redirectUri)
        })
        return (reply["id"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?: throw ApiError(200, "CONNECTION_SIGN_IN_FAILED")
    }

    /** The attempt's state: "waiting", "open" (with the page's address), "done" or "failed". */
    fun connectionSignInStatus(id: String): JsonObject =
        checked(transport.request("GET", "/v1/connections/sign-in/$id", token = token))

    /** Hands the daemon the code and state the browser brought back. */
    fun connectionSignInCode(id: String, code: String, state: String) {
        post("/v1/connections/sign-in/$id/code", buildJsonObject {
            put("code", code)
            put("state", state)
        })
    }

    /** Ends the attempt. */
    fun connectionSignInCancel(id: String) {
        post("/v1/connections/sign-in/$id/cancel", JsonObject(emptyMap()))
    }

    private fun ids(documents: List<Document>) = JsonArray(documents.map { JsonPrimitive(it.id) })

    private fun post(path: String, body: JsonObject): JsonObject =
        checked(transport.request("POST", path, body.toString(), token))

    /** The reply's object; a status outside 2xx throws its "error" code. */
    private fun checked(reply: HttpResult): JsonObject {
        val json = runCatching { Json.parseToJsonElement(reply.body) as? JsonObject }.getOrNull()
        if (reply.status !in 200..299) {
            val code = (json?.get("error") as? JsonPrimitive)?.takeIf { it.isString }?.content
            throw ApiError(reply.status, code ?: "HTTP_${reply.status}")
        }
        return json ?: JsonObject(emptyMap())
    }
}
