/*
 * Checks how mail drafts waiting for the owner's tap are read from a view and how their outcomes
 * are worded. The draft helper builds a valid row whose shown_sha256 is the digest of from, the
 * comma-joined recipients, subject and text on separate lines. Each test can therefore break one
 * part at a time, and view wraps rows under mail_drafts.
 */
package ai.quatalia.client

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class OutboxTest {
    private fun draft(to: List<String> = listOf("ann@example.com", "bo@example.com"), digest: String? = null) = buildJsonObject {
        put("draft_id", "mail-" + "a".repeat(32))
        put("from", "me@example.com")
        putJsonArray("to") { to.forEach { add(it) } }
        put("subject", "Lunch")
        put("text", "Noon?")
        put("reply", true)
        put("state", "waiting")
        put("expires_at_ms", 5000)
        put("shown_sha256", digest ?: sha("me@example.com\n${to.joinToString(", ")}\nLunch\nNoon?"))
    }

    private fun view(vararg rows: JsonObject) = buildJsonObject { putJsonArray("mail_drafts") { rows.forEach { add(it) } } }

    @Test
    fun `the drafts held for a tap are read`() {
        val draft = Outbox.drafts(view(draft())).single()
        assertEquals(listOf("ann@example.com", "bo@example.com"), draft.to)
        assertEquals(5000L, draft.expiresMs)
        assertTrue(draft.waiting && draft.reply)
        // A waiting draft has no outcome yet. Sent and failed states are worded, and the code
        // refines the sentence.
        assertNull(Outbox.outcome(draft))
        assertEquals("Sent.", Outbox.outcome(draft.copy(state = "sent")))
        assertEquals("Sent, but its mail server refused some of the addresses.",
            Outbox.outcome(draft.copy(state = "sent", code = "MAIL_PARTLY_SENT")))
        assertEquals("Not sent. Its email changed since it was written.",
            Outbox.outcome(draft.copy(state = "failed", code = "MAIL_CHANGED")))
        // With no code, explain falls back to a general request to write the mail again.
        assertEquals("Ask Quatalia to write it again.", Outbox.explain(null))
    }

    @Test
    fun `a draft that does not hold is dropped`() {
        // A row is dropped for any of three faults: its digest does not match the shown fields, it
        // has no recipients, or it has six recipients.
        assertEquals(emptyList<MailDraft>(), Outbox.drafts(view(draft(digest = sha("other")))))
        assertEquals(emptyList<MailDraft>(), Outbox.drafts(view(draft(to = emptyList()))))
        assertEquals(emptyList<MailDraft>(), Outbox.drafts(view(draft(to = List(6) { "x$it@example.com" }))))
        // Twenty-five valid rows are capped at 20.
        assertEquals(20, Outbox.drafts(view(*Array(25) { draft() })).size)
    }
}
