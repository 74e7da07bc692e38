/*
 * Builds connection_calls rows with the digests they must carry and checks which calls
 * ConnectionCalls keeps, how outcomes and codes become sentences, how a question's message splits
 * into styled words, and how a question's choices map to buttons. The shown and asked digests are
 * worked out with the test's own sha. A row is kept only when its digests match what the client
 * would show.
 */
package ai.quatalia.client

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ConnectionCallsTest {
    /**
     * SHA-256 of the server, tool and arguments joined by newlines.
     */
    private val shown = sha("github\ncreate_issue\n{\"title\":\"x\"}")

    private val question = ConnectionQuestion("github", "May I?", "Create an issue", listOf(
        ConnectionChoice("ALLOW_ONCE", "Allow once"), ConnectionChoice("DENY", "Don't"),
        ConnectionChoice("ALLOW_ALWAYS", "Always allow"),
    ))
    /**
     * SHA-256 of the newline-joined SHA-256 hexes of each field, in this order: server and tool,
     * then asker, message and title, then each choice's id and name.
     */
    private val asked = sha(listOf("github", "create_issue", "github", "May I?", "Create an issue",
        "ALLOW_ONCE", "Allow once", "DENY", "Don't", "ALLOW_ALWAYS", "Always allow").joinToString("\n") { sha(it) })

    /**
     * The ask id is "call-" plus n as 32 hex digits, and the expiry is 1000 plus n. The question
     * is added only when an asking digest is given.
     */
    private fun row(n: Int, state: String = "waiting", digest: String = shown, asking: String? = null) = buildJsonObject {
        put("ask_id", "call-" + "%032x".format(n))
        put("server", "github")
        put("tool", "create_issue")
        put("arguments", "{\"title\":\"x\"}")
        put("state", state)
        put("expires_at_ms", 1000 + n)
        put("shown_sha256", digest)
        if (asking != null) put("question", buildJsonObject {
            put("by", "github"); put("message", "May I?"); put("title", "Create an issue")
            put("shown_sha256", asking)
            putJsonArray("choices") {
                for (c in question.choices) addJsonObject { put("id", c.id); put("name", c.name) }
            }
        })
    }

    private fun view(vararg rows: JsonObject) = buildJsonObject { putJsonArray("connection_calls") { rows.forEach { add(it) } } }

    @Test
    fun `a conversation's calls are read with their questions`() {
        val calls = ConnectionCalls.calls(view(row(1), row(2, "asking", asking = asked)))
        assertEquals(2, calls.size)
        assertTrue(calls[0].waiting)
        // Row 1 expires at 1000 + 1.
        assertEquals(1001L, calls[0].expiresMs)
        assertTrue(calls[1].asking)
        assertEquals(question, calls[1].question)
        // yes picks the once choice, not the always one.
        assertEquals("Allow once", calls[1].question!!.yes.name)
    }

    @Test
    fun `calls whose digests do not match what is shown are dropped, and only the last twenty are read`() {
        // The cases are a wrong shown digest, a wrong question digest, an asking row with no
        // question and an unknown state. Each drops its row.
        assertEquals(emptyList<ConnectionCall>(), ConnectionCalls.calls(view(row(1, digest = sha("other")))))
        assertEquals(emptyList<ConnectionCall>(), ConnectionCalls.calls(view(row(1, "asking", asking = sha("other")))))
        assertEquals(emptyList<ConnectionCall>(), ConnectionCalls.calls(view(row(1, "asking"))))
        assertEquals(emptyList<ConnectionCall>(), ConnectionCalls.calls(view(row(1, "sleeping"))))
        val many = ConnectionCalls.calls(view(*Array(25) { row(it) }))
        assertEquals(20, many.size)
        // Of 25 rows only the last 20 are kept, so the first kept is row 5, expiring at 1005.
        assertEquals(1005L, many.first().expiresMs)
        // A null view gives an empty list.
        assertEquals(emptyList<ConnectionCall>(), ConnectionCalls.calls(null))
    }

    @Test
    fun `outcomes and reasons are sentences`() {
        val call = ConnectionCalls.calls(view(row(1))).single()
        // A call still waiting has no outcome sentence.
        assertNull(ConnectionCalls.outcome(call))
        assertEquals("Done: github did it.", ConnectionCalls.outcome(call.copy(state = "done")))
        assertEquals("Not done. That service was removed since.",
            ConnectionCalls.outcome(call.copy(state = "failed", code = "CONNECTION_NOT_FOUND")))
        // The askedBy name is put into the sentence.
        assertEquals("Not done. gitbot asks its own question first, and this app can't show it yet.",
            ConnectionCalls.outcome(call.copy(state = "failed", code = "CONNECTION_ASKS_ITSELF", askedBy = "gitbot")))
        // A declined call names the choice picked, and without one says "not to".
        assertEquals("Not done: you chose Don't.",
            ConnectionCalls.outcome(call.copy(state = "declined", code = "CONNECTION_DENIED_THERE", chose = "Don't")))
        assertEquals("Not done: you chose not to.", ConnectionCalls.outcome(call.copy(state = "declined")))
        // An unknown code gets the generic advice.
        assertEquals("Ask Quatalia again.", ConnectionCalls.explain("SOMETHING_ELSE"))
    }

    @Test
    fun `a question's message splits into styled words`() {
        // A Word holds its text and three flags. Markers like "## ", "`" and "**" carry the third
        // flag. Text after a heading or inside bold carries the first. Text in backticks carries
        // the first and second.
        val W = ConnectionCalls::Word
        // Each line of the message gives its own list of words.
        assertEquals(listOf(
            listOf(W("## ", false, false, true), W("Hi ", true, false, false),
                W("`", false, false, true), W("x", true, true, false), W("`", false, false, true)),
            listOf(W("plain ", false, false, false), W("**", false, false, true), W("b", true, false, false),
                W("**", false, false, true)),
        ), ConnectionCalls.words("## Hi `x`\nplain **b**"))
    }

    @Test
    fun `the question's buttons prefer the once choices`() {
        // no picks DENY, yes prefers ALLOW_ONCE over ALLOW_ALWAYS, and the rest go to more.
        assertEquals("DENY", question.no.id)
        assertEquals("ALLOW_ONCE", question.yes.id)
        assertEquals(listOf("ALLOW_ALWAYS"), question.more.map { it.id })
        assertTrue(question.sideBySide)
        val long = question.copy(choices = listOf(ConnectionChoice("DENY", "Not this time, thanks"), ConnectionChoice("ALLOW", "Yes")))
        // A long choice name stops side-by-side buttons. With no once choice, yes falls back to
        // ALLOW.
        assertFalse(long.sideBySide)
        assertEquals("ALLOW", long.yes.id)
    }
}
