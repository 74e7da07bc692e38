/*
 * Checks how ConnectionPaste.read turns pasted text into MCP servers, a command or nothing. The
 * pasted text may be a full JSON setup, a bare url, a lone named entry or a command line.
 */
package ai.quatalia.client

import ai.quatalia.client.ConnectionPaste.Read
import ai.quatalia.client.ConnectionPaste.Server
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ConnectionPasteTest {
    @Test
    fun `a pasted MCP setup reads into servers`() {
        // url and serverUrl are both read. Only string header values are kept, so "X": 1 goes, and
        // the command-only "local" entry is skipped.
        assertEquals(Read.Servers(listOf(
            Server("linear", "https://mcp.linear.app/sse", mapOf("Authorization" to "Bearer k")),
            Server("files", "http://127.0.0.1:3000/mcp", emptyMap()),
        )), ConnectionPaste.read("""{"mcpServers": {
            "linear": {"url": "https://mcp.linear.app/sse", "headers": {"Authorization": "Bearer k", "X": 1}},
            "local": {"command": "npx", "args": ["-y", "thing"]},
            "files": {"serverUrl": "http://127.0.0.1:3000/mcp"}}}"""))
        // A bare url is trimmed and read with no name.
        assertEquals(Read.Servers(listOf(Server(null, "https://mcp.example/sse", emptyMap()))),
            ConnectionPaste.read("  https://mcp.example/sse\n"))
        // A lone "name": {...} fragment without outer braces is read too, with httpUrl accepted.
        assertEquals(Read.Servers(listOf(Server("n", "https://x.example", emptyMap()))),
            ConnectionPaste.read(""""n": {"httpUrl": "https://x.example"}"""))
    }

    @Test
    fun `commands and nothing`() {
        // Only the first line of a command is kept.
        assertEquals(Read.Command("npx -y @scope/server"), ConnectionPaste.read("npx -y @scope/server\nmore"))
        // The command is given when no server has a usable url, and an ftp url does not count.
        assertEquals(Read.Command("uvx"), ConnectionPaste.read("""{"servers": {"a": {"command": "uvx"}, "b": {"url": "ftp://x"}}}"""))
        // A line starting with an unrecognised word reads as Nothing.
        assertEquals(Read.Nothing, ConnectionPaste.read("nodejs thing"))
        assertEquals(Read.Nothing, ConnectionPaste.read("   "))
        // A non-string url reads as Nothing.
        assertEquals(Read.Nothing, ConnectionPaste.read("""{"servers": {"a": {"url": 5}}}"""))
    }
}
