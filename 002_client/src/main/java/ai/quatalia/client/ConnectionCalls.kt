package ai.quatalia.client

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/** The connection calls of one reply: what a connection card shows and what each call came to. */
object ConnectionCalls {
  /** The shape an ask id must have. */
  private val ASK_ID = Regex("^call-[0-9a-f]{32}$")

  /** The states a call can be in. */
  private val STATES = setOf("waiting", "running", "done", "declined", "failed", "uncertain", "expired")

  /** The most calls read from one view. */
  private const val MOST = 20

  /** The `shown_sha256` of a call: sha256 of server, tool and arguments joined by one LF. */
  fun shown(server: String, tool: String, arguments: String): String =
    Presentation.sha256Hex(listOf(server, tool, arguments).joinToString("\n"))

  /**
   * Null when the key is missing, not a JSON string, empty (unless blank is set), or over most
   * code points. The length cap holds even with blank set, and a character outside the BMP counts
   * once.
   */
  private fun text(row: JsonObject, key: String, most: Int, blank: Boolean = false): String? {
    val t = row[key] as? JsonPrimitive ?: return null
    if (!t.isString) return null
    val s = t.content
    if (!blank && s.isEmpty() || s.codePointCount(0, s.length) > most) return null
    return s
  }

  /** The last calls a view carries, in its order. Rows that do not hold are dropped, never guessed. */
  fun calls(view: JsonObject?): List<ConnectionCall> {
    val all = view?.get("connection_calls") as? JsonArray ?: return emptyList()
    // Only the last twenty rows are read, and dropped rows are not refilled from earlier ones, so
    // fewer than twenty may come back.
    return all.takeLast(MOST).mapNotNull { element ->
      val o = element as? JsonObject ?: return@mapNotNull null
      // The pattern fixes the length at 37, so the 40 cap never cuts a valid id.
      val ask = text(o, "ask_id", 40)?.takeIf { ASK_ID.matches(it) } ?: return@mapNotNull null
      val server = text(o, "server", 40) ?: return@mapNotNull null
      val tool = text(o, "tool", 64) ?: return@mapNotNull null
      // A missing or over-long about reads as empty instead of dropping the row.
      val about = text(o, "about", 300, blank = true) ?: ""
      val arguments = text(o, "arguments", 8000) ?: return@mapNotNull null
      val state = text(o, "state", 20)?.takeIf { it in STATES } ?: return@mapNotNull null
      // Optional: a missing, non-string or over-long code reads as null.
      val code = text(o, "code", 40)
      // A missing, quoted or non-integer expiry reads as 0.
      val expires = (o["expires_at_ms"] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull ?: 0L
      val call = ConnectionCall(ask, server, tool, about, arguments, state, code, expires)
      // A row whose shown_sha256 does not match what it carries is dropped.
      if (text(o, "shown_sha256", 64) == call.shownSha256) call else null
    }
  }

  /** What a call came to, as words a person can read. Null for a call still waiting. */
  fun outcome(call: ConnectionCall): String? = when (call.state) {
    "done" -> "Done: ${call.server} did it."
    "failed" -> "Not done. ${explain(call.code)}"
    "declined" -> "Not done: you chose not to."
    "expired" -> "Not done: it waited a day for your tap."
    "uncertain" -> "The connection broke while it ran: ${call.server} may or may not have done it. Check there before asking again."
    "running" -> "Running\u2026"
    else -> null
  }

  /**
   * A null or unknown code falls back to a plain retry line.
   */
  fun explain(code: String?): String = when (code) {
    "CONNECTION_OFF" -> "You switched that service off since."
    "CONNECTION_CHANGED" -> "Its tools changed since it asked: look at the change in Connections first."
    "CONNECTION_ASK_EXPIRED" -> "It waited a day for your tap. Ask Quatalia again."
    "CONNECTION_ASK_DECIDED" -> "This was already decided."
    "CONNECTION_UNREACHABLE" -> "The service did not answer. Ask Quatalia again later."
    "CONNECTION_NOT_FOUND" -> "That service was removed since."
    "APP_NOT_APPROVER" -> "Only your own phone or desktop can allow it."
    "CONNECTION_ASK_TEXT_MISMATCH" -> "The request changed on its way: open the conversation again."
    else -> "Ask Quatalia again."
  }
}
