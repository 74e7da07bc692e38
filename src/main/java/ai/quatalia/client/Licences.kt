/*
 * Turns one licence JSON document into a sorted list of libraries. A map of licence terms, keyed
 * by id, is built first from "licenses", and each library's licence keys are then looked up in it.
 */
package ai.quatalia.client

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The third-party libraries and their licences, read from one JSON list. */
object Licences {
    /** Every named library, sorted by name, each name and version once. */
    fun parse(json: String): List<Part> {
        // Malformed JSON or a root that is not an object throws here.
        val document = Json.parseToJsonElement(json).jsonObject
        // A missing "licenses" object leaves the map empty, so every library ends with no
        // licences.
        val terms = (document["licenses"] as? JsonObject).orEmpty().mapValues { (_, value) ->
            val term = value.jsonObject
            Licence(
                name = term.text("name").orEmpty(),
                url = term.text("url"),
                text = term.text("content")?.takeIf(String::isNotBlank),
            )
        }
        // Keys with no matching term are skipped. A library with neither name nor uniqueId gets ""
        // and is filtered out, and repeats of a name and version keep only the first.
        return (document["libraries"] as? JsonArray).orEmpty().map { it.jsonObject }.map { library ->
            val name = library.text("name") ?: library.text("uniqueId") ?: ""
            Part(
                name = name,
                version = library.text("artifactVersion"),
                licences = (library["licenses"] as? JsonArray).orEmpty().mapNotNull { key -> terms[key.jsonPrimitive.content] },
            )
        }.filter { it.name.isNotBlank() }.distinctBy { it.name to it.version }.sortedBy(Part::name)
    }

    /**
     * Gives null for a missing key, a nested object or array, or JSON null.
     */
    private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
}
