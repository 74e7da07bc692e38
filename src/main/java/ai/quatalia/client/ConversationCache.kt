/*
 * Serializes a bounded snapshot of recent conversation ids, with per-id view and result JSON
 * objects, into one versioned JSON string and reads it back. The snapshot is tagged with an
 * installation id, and decoding rejects text whose version or installation id differs. The size
 * cap is checked on both encode and decode, and a failure on either side yields null rather than
 * an exception.
 */
package ai.quatalia.client

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object ConversationCache {
    const val VERSION = 1
    /**
     * The cap is 512 * 1024 = 524288 characters of the JSON string, not bytes.
     */
    const val MAX_CHARS = 512 * 1024

    data class Kept(
        val recent: List<String>,
        val views: Map<String, JsonObject>,
        val results: Map<String, JsonObject>,
    )

    fun encode(installationId: String, kept: Kept): String? {
        val root = buildJsonObject {
            put("version", VERSION)
            put("installation_id", installationId)
            putJsonArray("recent") { kept.recent.forEach { add(it) } }
            // Only ids listed in recent are written, in that order, so map entries for other ids
            // are dropped.
            putJsonObject("views") {
                kept.recent.forEach { id ->
                    kept.views[id]?.let { put(id, it) }
                }
            }
            putJsonObject("results") {
                kept.recent.forEach { id ->
                    kept.results[id]?.let { put(id, it) }
                }
            }
        }
        val text = root.toString()
        /**
         * Oversized output returns null, so the caller gets nothing to store rather than a
         * truncated snapshot.
         */
        return if (text.length <= MAX_CHARS) text else null
    }

    fun decode(text: String?, installationId: String): Kept? {
        if (text == null || text.length > MAX_CHARS) return null
        return try {
            val root = Json.parseToJsonElement(text) as JsonObject
            // A stored version other than 1, or a non-integer version, discards the whole
            // snapshot.
            if ((root["version"] as? JsonPrimitive)?.intOrNull != VERSION) return null
            if ((root["installation_id"] as? JsonPrimitive)?.contentOrNull != installationId) return null
            // A missing or wrong-typed recent, views or results field throws here, and the catch
            // below turns that into null.
            val recent = (root["recent"] as JsonArray).map { it.jsonPrimitive.content }
            val views = root["views"] as JsonObject
            val results = root["results"] as JsonObject
            Kept(
                recent = recent,
                views = recent.mapNotNull { id -> (views[id] as? JsonObject)?.let { id to it } }.toMap(),
                results = recent.mapNotNull { id -> (results[id] as? JsonObject)?.let { id to it } }.toMap(),
            )
        } catch (e: Throwable) {
            null
        }
    }
}
