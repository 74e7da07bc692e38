/*
 * Checks that Usage reads the daemon's cost summary by keeping what parses and defaulting or
 * dropping the rest, and that it words dollar amounts by size.
 */
package ai.quatalia.client

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class UsageTest {
    @Test
    fun `what the work costs is read leniently`() {
        // The day "15/12" has no full date and is dropped. The string "9" counts as no cost and
        // tasks -1 as zero, yet that day is kept. The task with id "bad id!" is dropped.
        val usage = Usage.from(json("""{"today": {"cost_usd": 1.25, "tasks": 3}, "total_cost_usd": 12.5,
            "days": [{"day": "2026-12-15", "cost_usd": 2, "tasks": 4}, {"day": "15/12", "cost_usd": 1},
                     {"day": "2026-12-14", "cost_usd": "9", "tasks": -1}],
            "recent_tasks": [
              {"mission_id": "m-1", "ts_ms": 10, "lane": "review", "routine": true, "brain": "local",
               "model": "llama3:8b", "cost_usd": 0, "pricing_kind": "local_free", "title": "  Tidy  "},
              {"mission_id": "bad id!", "cost_usd": 1},
              {"mission_id": "m-2", "lane": "night", "brain": "robot", "model": "-x", "pricing_kind": "free"}]}"""))!!
        assertEquals(1.25, usage.todayUsd)
        assertEquals(3, usage.todayTasks)
        assertEquals(12.5, usage.windowUsd)
        assertEquals(listOf(UsageDay("2026-12-15", 2.0, 4), UsageDay("2026-12-14", 0.0, 0)), usage.days)
        // The title is trimmed. For m-2, the unknown lane, brain, model and pricing and the
        // missing time fall back to talk, claude, unknown, api_estimate and 0, and the missing
        // title stays null.
        assertEquals(listOf(
            UsageTask("m-1", 10, "review", true, "local", "llama3:8b", 0.0, "local_free", "Tidy"),
            UsageTask("m-2", 0, "talk", false, "claude", "unknown", 0.0, "api_estimate", null),
        ), usage.tasks)
        // total_cost_usd of 12.5 is worded as $12.50, and a week total of zero gives no line.
        assertEquals("This week, about $12.50 at the maker's prices.", Usage.weekLine(usage))
        assertNull(Usage.weekLine(usage.copy(windowUsd = 0.0)))
        // An object holding only an empty days list gives null.
        assertNull(Usage.from(json("""{"days": []}""")))
    }

    @Test
    fun `dollars are worded by size`() {
        // Zero shows two decimals, and a nonzero sum under a cent is worded as under $0.01. 3.456
        // rounds to $3.46, and 1234.6 is shown in whole dollars with a thousands comma.
        assertEquals("$0.00", Usage.dollars(0.0))
        assertEquals("under $0.01", Usage.dollars(0.004))
        assertEquals("$3.46", Usage.dollars(3.456))
        assertEquals("$1,235", Usage.dollars(1234.6))
    }
}
