package ai.quatalia.client

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Reads the connection calls of a conversation view, and turns them and their questions into text.
 *
 * Every field is refused when it is not the expected shape, and any of them refused drops the whole call.
 */
object ConnectionCalls {
    private val ASK_ID = Regex("^call-[0-9a-f]{32}$")

    private val STATES: Set<String> = setOf("waiting", "asking", "running", "done", "declined", "failed", "uncertain", "expired")

    private val CHOICE_ID = Regex("^(ALLOW|DENY)[A-Z0-9_]{0,35}$")

    /** No conversation shows more calls than this. */
    private const val MOST = 20

    /**
     * One to six marks must be followed by whitespace, so "#x" and "####### x" stay plain lines.
     * Group 1 keeps that whitespace with the faint marks.
     */
    private val HEADING = Regex("^(#{1,6}\\s+)(.+)$")

    /**
     * The lazy ".+?" lets "**a** and **b**" give two matches. An empty pair of marks matches
     * neither branch and stays plain text.
     */
    private val STYLED = Regex("(\\*\\*)(.+?)(\\*\\*)|(`)([^`]+)(`)")

    /** The digest of what was shown. */
    fun shown(server: String, tool: String, arguments: String): String =
        Presentation.sha256Hex("$server\n$tool\n$arguments")

    /** The digest of what was asked: each part is hashed on its own, then the joined digests are hashed. */
    fun asked(server: String, tool: String, question: ConnectionQuestion): String {
        val parts = buildList {
            add(server)
            add(tool)
            add(question.by)
            add(question.message)
            add(question.title)
            for (choice in question.choices) {
                add(choice.id)
                add(choice.name)
            }
        }
        // Each part is hashed on its own first, so a newline inside a part cannot move it into the
        // next one. For example, "a\nb" then "c" and "a" then "b\nc" give different digests.
        return Presentation.sha256Hex(parts.joinToString("\n") { Presentation.sha256Hex(it) })
    }

    /** The exact shape, or null. There must be 2 to 8 choices, at least one that allows and one that does not. */
    private fun question(row: JsonObject): ConnectionQuestion? {
        val asked = row["question"] as? JsonObject ?: return null
        val choices = asked["choices"] as? JsonArray ?: return null
        val parsed = choices.map { element ->
            val choice = element as? JsonObject ?: return null
            // The length limit of 40 agrees with the pattern: "ALLOW" plus 35 characters is 40.
            val id = text(choice, "id", 40)?.let { if (CHOICE_ID.matches(it)) it else null } ?: return null
            val name = text(choice, "name", 80) ?: return null
            ConnectionChoice(id = id, name = name)
        }
        // There must be 2 to 8 choices, and they must mix allowing and non-allowing ones.
        if (parsed.size !in 2..8 || parsed.none { it.allows } || parsed.all { it.allows }) return null
        return ConnectionQuestion(
            by = text(asked, "by", 80) ?: return null,
            message = text(asked, "message", 6000) ?: return null,
            title = text(asked, "title", 300) ?: return null,
            choices = parsed,
        )
    }

    /**
     * Splits a message into lines of styled words. A heading line is bold with its marks kept faint;
     * **bold** and `code` keep their marks as faint words around the styled text.
     */
    fun words(message: String): List<List<Word>> =
        message.split('\n').map { line ->
            val heading = HEADING.find(line)
            val shown = heading?.groupValues?.get(2) ?: line
            val bold = heading != null
            buildList {
                if (heading != null) add(Word(heading.groupValues[1], faint = true))
                var at = 0
                for (match in STYLED.findAll(shown)) {
                    if (match.range.first > at) add(Word(shown.substring(at, match.range.first), bold = bold))
                    val g = match.groupValues
                    // Groups of the branch that did not match read as empty. The code group always
                    // holds at least one mark, so an empty one means the bold branch matched.
                    val code = g[4].isNotEmpty()
                    add(Word(if (code) g[4] else g[1], faint = true))
                    // Code is bold only inside a heading; bold text is always bold.
                    add(Word(if (code) g[5] else g[2], bold = bold || !code, code = code))
                    add(Word(if (code) g[4] else g[3], faint = true))
                    at = match.range.last + 1
                }
                if (at < shown.length) add(Word(shown.substring(at), bold = bold))
            }
        }

    /** A string of at most [longest] code points, non-empty unless [empty] allows it, or null. */
    private fun text(row: JsonObject, key: String, longest: Int, empty: Boolean = false): String? {
        val value = row[key] as? JsonPrimitive ?: return null
        // Numbers and booleans are refused, even though their content would read as text.
        if (!value.isString) return null
        val s = value.content
        // Counting code points lets a surrogate pair count once against the limit.
        if ((!empty && s.isEmpty()) || s.codePointCount(0, s.length) > longest) return null
        return s
    }

    /**
     * The last [MOST] connection calls of a view, most recent last.
     *
     * A call is kept only when its shown digest matches what is displayed, and an asking call only
     * when it has a question whose digest also matches.
     */
    fun calls(view: JsonObject?): List<ConnectionCall> {
        // A null view, or a missing or non-array field, gives no calls.
        val array = view?.get("connection_calls") as? JsonArray ?: return emptyList()
        // The last MOST rows are taken before any are refused, so a refused row leaves fewer than
        // MOST calls. Older rows are never used in its place.
        return array.toList().takeLast(MOST).mapNotNull { element ->
            val row = element as? JsonObject ?: return@mapNotNull null
            val call = ConnectionCall(
                askId = text(row, "ask_id", 40)?.let { if (ASK_ID.matches(it)) it else null } ?: return@mapNotNull null,
                server = text(row, "server", 40) ?: return@mapNotNull null,
                tool = text(row, "tool", 64) ?: return@mapNotNull null,
                about = text(row, "about", 300, empty = true) ?: "",
                arguments = text(row, "arguments", 8000) ?: return@mapNotNull null,
                state = text(row, "state", 20)?.let { if (it in STATES) it else null } ?: return@mapNotNull null,
                code = text(row, "code", 40),
                expiresMs = (row["expires_at_ms"] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull ?: 0,
                question = question(row),
                chose = text(row, "chose", 80),
                askedBy = text(row, "asked_by", 80),
            )
            if (call.state == "asking") {
                // An asking call is not shown without its question, nor with a question that does not match.
                if (call.question == null) return@mapNotNull null
                // The cast cannot fail here, because question(row) is non-null only when
                // row["question"] is an object.
                if (text(row["question"] as JsonObject, "shown_sha256", 64) != call.askedSha256) return@mapNotNull null
            }
            // Every call must match its shown digest, whatever its state.
            if (text(row, "shown_sha256", 64) != call.shownSha256) return@mapNotNull null
            call
        }
    }

    /** A sentence about the state of a call, or null when there is none to say. */
    fun outcome(call: ConnectionCall): String? = when (call.state) {
        "done" -> "Done: ${call.server} did it."
        "uncertain" ->
            // Never "done": whether the call took effect is not known.
            "The connection broke while it ran: ${call.server} may or may not have done it. Check there before asking again."
        "failed" -> {
            val reason = if (call.code == "CONNECTION_ASKS_ITSELF")
                "${call.askedBy ?: call.server} asks its own question first, and this app can't show it yet."
            else
                explain(call.code)
            "Not done. $reason"
        }
        "declined" ->
            if (call.code == "CONNECTION_DENIED_THERE" && call.chose != null) "Not done: you chose ${call.chose}."
            else "Not done: you chose not to."
        "expired" -> "Not done: it waited a day for your tap."
        "running" -> "Running…"
        else -> null
    }

    /** A reason for refusing, as a sentence. Never the identifier. */
    fun explain(code: String?): String = when (code) {
        "CONNECTION_UNREACHABLE" -> "The service did not answer. Ask Quatalia again later."
        "CONNECTION_NOT_FOUND" -> "That service was removed since."
        "CONNECTION_OFF" -> "You switched that service off since."
        "CONNECTION_ASK_DECIDED" -> "This was already decided."
        "CONNECTION_ASK_TEXT_MISMATCH" -> "The request changed on its way: open the conversation again."
        "CONNECTION_ASK_EXPIRED" -> "It waited a day for your tap. Ask Quatalia again."
        "CONNECTION_CHANGED" -> "Its tools changed since it asked: look at the change in Connections first."
        "APP_NOT_APPROVER" -> "Only your own phone or desktop can allow it."
        else -> "Ask Quatalia again."
    }

    /** One styled word. [faint] marks a kept formatting mark. */
    data class Word(val text: String, val bold: Boolean = false, val code: Boolean = false, val faint: Boolean = false)
}
