/*
 * Turns the agent's held mail into MailDraft values and into words for the screen. The mail
 * arrives in the mail_drafts array of a JSON view. drafts checks each row field by field with text
 * and long, and keeps a row only when every check passes and its shown_sha256 equals the draft's
 * shownSha256. outcome turns a draft's state into one line and hands failed drafts to explain.
 */
package ai.quatalia.client

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * The mail its agent wrote and is holding for your tap.
 */
object Outbox {
    /**
     * The identity of the mail as shown: a SHA-256 over sender, recipients,
     * subject and text.
     */
    fun shown(from: String, to: List<String>, subject: String, text: String): String =
        Presentation.sha256Hex(listOf(from, to.joinToString(", "), subject, text).joinToString("\n"))

    /**
     * Only mail- followed by exactly 32 lowercase hex digits matches, which is 37 characters, so
     * the 40 limit in drafts never decides alone.
     */
    private val DRAFT_ID = Regex("^mail-[0-9a-f]{32}$")
    private val STATES = setOf("waiting", "sending", "sent", "declined", "failed", "uncertain", "expired")
    /**
     * The cap applies before rows are checked, so entries past the twentieth are ignored even when
     * earlier ones are dropped.
     */
    private const val MOST = 20

    /**
     * Null unless the value is a non-empty JSON string of at most longest code points, so a
     * character outside the basic plane counts once.
     */
    private fun text(row: JsonObject, key: String, longest: Int) =
        (row[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?.takeIf { it.isNotEmpty() && it.codePointCount(0, it.length) <= longest }

    /**
     * Only a non-string primitive is read, so a quoted "1700" gives null, as does a fraction or a
     * number beyond Long range.
     */
    private fun long(row: JsonObject, key: String) =
        ((row[key] as? JsonPrimitive)?.takeIf { !it.isString })?.longOrNull

    /** A malformed row is dropped, never repaired. */
    fun drafts(view: JsonObject?): List<MailDraft> =
        (view?.get("mail_drafts") as? JsonArray)?.take(MOST)?.mapNotNull { entry ->
            val row = entry as? JsonObject ?: return@mapNotNull null
            val draftId = text(row, "draft_id", 40)?.takeIf { DRAFT_ID.matches(it) }
                ?: return@mapNotNull null
            val from = text(row, "from", 254) ?: return@mapNotNull null
            // Non-string recipients are skipped rather than failing the row, so ["a@x", 5] yields
            // one address.
            val to = (row["to"] as? JsonArray)?.mapNotNull {
                (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content
            } ?: return@mapNotNull null
            // Counted after skipping, so six entries with two non-strings still pass with four.
            if (to.size !in 1..5) return@mapNotNull null
            val subject = text(row, "subject", 200) ?: return@mapNotNull null
            val body = text(row, "text", 20000) ?: return@mapNotNull null
            val state = text(row, "state", 20)?.takeIf { it in STATES }
                ?: return@mapNotNull null
            // reply is true for JSON true or the string "true"; a missing expires_at_ms becomes 0,
            // while a missing sent_ms stays null.
            val draft = MailDraft(
                draftId, from, to, subject, body,
                reply = ((row["reply"] as? JsonPrimitive)?.content == "true"),
                state = state,
                code = text(row, "code", 40),
                expiresMs = long(row, "expires_at_ms") ?: 0L,
                sentMs = long(row, "sent_ms"),
            )
            // Kept only when the sent hash matches the mail as it will be shown.
            if (text(row, "shown_sha256", 64) != draft.shownSha256)
                // The hash check runs last because it compares against the built draft's own
                // shownSha256.
                return@mapNotNull null
            draft
        } ?: emptyList()

    /** A line for a settled or in-flight state; null for waiting and unknown states. */
    fun outcome(draft: MailDraft): String? = when (draft.state) {
        "sent" -> if (draft.code == "MAIL_PARTLY_SENT")
            "Sent, but its mail server refused some of the addresses."
        else "Sent."
        "sending" -> "Sending…"
        "uncertain" -> "The connection broke while it went: it may or may not have been " +
            "sent. Check its Sent folder before sending it again."
        "declined" -> "Not sent: you chose not to."
        "expired" -> "Not sent: it waited a day for your tap."
        "failed" -> "Not sent. ${explain(draft.code)}"
        else -> null
    }

    /**
     * Unknown and null codes fall back to the generic line, so a failed draft always gets text.
     */
    fun explain(code: String?): String = when (code) {
        "MAIL_SENDING_UNREACHABLE" ->
            "Its mail server did not answer. Ask Quatalia to write it again later."
        "OUTBOX_EXPIRED" -> "It waited a day for your tap. Ask Quatalia to write it again."
        "MAIL_CHANGED" -> "Its email changed since it was written."
        "MAIL_REFUSED" -> "Its mail server refused it, often for an address that does not exist."
        "MAIL_SENDING_SIGN_IN_FAILED" ->
            "Its mailbox refused to sign in for sending: set its email again in Its accounts."
        "OUTBOX_TEXT_MISMATCH" -> "The email changed on its way: open the conversation again."
        "OUTBOX_DECIDED" -> "This email was already decided."
        "APP_NOT_APPROVER" -> "Only your own phone can send its email."
        else -> "Ask Quatalia to write it again."
    }
}
