package ai.quatalia.client

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Reads what someone pasted from an MCP server setup: remote servers, a command, or nothing. */
object ConnectionPaste {

  /** One remote server found in a paste. */
  data class Server(val name: String?, val url: String, val headers: Map<String, String>)

  sealed class Read {
    /** At most ten. */
    data class Servers(val servers: List<Server>) : Read()

    /** A command found instead of an address, cut to 200 characters. */
    data class Command(val line: String) : Read()

    object Nothing : Read()
  }

  /**
   * The whole string must match, so a paste with whitespace, quotes, angle brackets or a second
   * line is not an address.
   */
  private val ADDRESS = Regex("^https?://[^\\s\"'<>]+\$")
  /**
   * The word boundary keeps a longer word such as nodejs from matching.
   */
  private val COMMAND = Regex("^(npx|uvx|docker|node|python3?|pipx|bunx|deno)\\b")
  private const val MOST = 10

  private fun text(el: JsonElement?): String? {
    val p = el as? JsonPrimitive ?: return null
    if (!p.isString) return null
    return p.content.trim().takeIf { it.isNotEmpty() }
  }

  fun read(text: String): Read {
    val s = text.trim().take(20_000)
    if (s.isEmpty()) return Read.Nothing
    // A bare address is one server with no name.
    if (ADDRESS.matches(s)) return Read.Servers(listOf(Server(null, s, emptyMap())))
    if (COMMAND.containsMatchIn(s)) return Read.Command(s.lineSequence().first().take(200))

    // The map under mcpServers or servers, else the whole object; a paste without outer braces is tried again wrapped.
    val map = run {
      // A parse error reads as null rather than throwing. The wrapped retry accepts a pasted
      // "name": {...} fragment.
      val whole = runCatching { Json.parseToJsonElement(s) as? JsonObject }.getOrNull()
        ?: runCatching { Json.parseToJsonElement("{$s}") as? JsonObject }.getOrNull()
        ?: return Read.Nothing
      (whole["mcpServers"] ?: whole["servers"]) as? JsonObject ?: whole
    }
    val found = mutableListOf<Server>()
    var command: String? = null
    // Only the first ten entries are looked at, skipped ones included, so fewer than ten servers
    // may come out.
    for ((name, el) in map.entries.take(MOST)) {
      val server = el as? JsonObject ?: continue
      // A url key that is present but not a string does not fall through to serverUrl.
      val url = text(server["url"] ?: server["serverUrl"] ?: server["httpUrl"])
      // Only an entry with an http(s) address becomes a server; otherwise the first command seen is kept.
      if (url != null && ADDRESS.matches(url)) {
        val headers = (server["headers"] as? JsonObject)
          ?.mapNotNull { (k, v) -> text(v)?.let { k to it } }?.toMap() ?: emptyMap()
        found += Server(name.take(40), url, headers)
      } else {
        if (command == null) command = text(server["command"])
      }
    }
    return when {
      found.isNotEmpty() -> Read.Servers(found)
      command != null -> Read.Command(command.take(200))
      else -> Read.Nothing
    }
  }
}
