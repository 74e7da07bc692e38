/*
 * Checks that ConversationCache round-trips its kept recent ids, views and results for one
 * installation. Decode refuses another installation, another version, a malformed recent list or
 * non-JSON. Encode refuses text past MAX_CHARS.
 */
package ai.quatalia.client

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ConversationCacheTest {
    private val view = buildJsonObject { put("title", "Taxes") }
    private val result = buildJsonObject { put("done", true) }

    @Test
    fun `the conversation cache keeps what is recent for one installation`() {
        // The "gone" view is not in the recent list, so the round trip drops it.
        val kept = ConversationCache.Kept(listOf("m1", "m2"), mapOf("m1" to view, "gone" to view), mapOf("m2" to result))
        val text = ConversationCache.encode("inst", kept)!!
        assertEquals(ConversationCache.Kept(listOf("m1", "m2"), mapOf("m1" to view), mapOf("m2" to result)),
            ConversationCache.decode(text, "inst"))
        // Text written for one installation is refused for another.
        assertNull(ConversationCache.decode(text, "other"))
        // Only version 1 is read.
        assertNull(ConversationCache.decode(text.replace("\"version\":1", "\"version\":2"), "inst"))
        // A recent value that is not a list makes the whole text unreadable.
        assertNull(ConversationCache.decode("{\"version\":1,\"installation_id\":\"inst\",\"recent\":5}", "inst"))
        assertNull(ConversationCache.decode("not json", "inst"))
        // A single view with MAX_CHARS characters of text pushes the encoding over the limit, so
        // encode gives null.
        val huge = buildJsonObject { put("text", JsonPrimitive("x".repeat(ConversationCache.MAX_CHARS))) }
        assertNull(ConversationCache.encode("inst", ConversationCache.Kept(listOf("m1"), mapOf("m1" to huge), emptyMap())))
    }
}
