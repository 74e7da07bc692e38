package ai.quatalia.client

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object Licences {
    /**
     * read a licence report into components with their licences. A component
     * naming no licence the report describes is still listed, under an empty
     * list. Components without a name are dropped, a name and version is kept
     * once, and the rest is sorted by name.
     */
    fun parse(json: String): List<Part> {
        // Malformed JSON, or a root that is not an object, throws here.
        val root = Json.parseToJsonElement(json).jsonObject
        val catalogue = (root["licenses"] as? JsonObject) ?: emptyMap()
        val licenses = catalogue.mapValues { (_, licence) ->
            val fields = licence.jsonObject
            // A blank content is stored as null, so text stays null where only the name and link
            // are known.
            Licence(fields.text("name") ?: "", fields.text("url"), fields.text("content")?.ifBlank { null })
        }
        val libraries = (root["libraries"] as? JsonArray) ?: emptyList()
        return libraries.map { it.jsonObject }.map { library ->
            val ids = (library["licenses"] as? JsonArray) ?: emptyList()
            Part(
                name = library.text("name") ?: library.text("uniqueId") ?: "",
                version = library.text("artifactVersion"),
                licences = ids.mapNotNull { licenses[it.jsonPrimitive.content] },
            )
        }
            .filter { it.name.isNotBlank() }
            .distinctBy { it.name to it.version }
            .sortedBy { it.name.lowercase() }
    }

    /**
     * A value that is an object or array reads as null, like a missing key.
     */
    private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.content
}
