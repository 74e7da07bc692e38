package ai.quatalia.client

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import java.util.Locale

/**
 * What the maker's work costs: today's spend and task count, the reply's total, per-day rows
 * and the most recent tasks, all at provider prices.
 */
data class Usage(
    /** Today's cost in USD. */
    val todayUsd: Double,
    val todayTasks: Int,
    /** The reply's total cost in USD. */
    val windowUsd: Double,
    /** Drawn from at most the first 90 day rows of the reply. */
    val days: List<UsageDay>,
    /** Drawn from at most the first 25 recent task rows of the reply. */
    val tasks: List<UsageTask>,
) {
    companion object {
        /**
         * A mission id outside 1 to 128 of these characters drops the whole task row.
         */
        private val MISSION = Regex("^[A-Za-z0-9._:-]{1,128}$")
        private val DAY = Regex("^\\d{4}-\\d{2}-\\d{2}$")
        /**
         * Must start with a letter or digit, 120 characters at most; anything else shows as
         * "unknown".
         */
        private val MODEL = Regex("^[A-Za-z0-9][A-Za-z0-9._:/-]{0,119}$")

        /** A finite, non-negative USD double, or 0. */
        private fun money(o: JsonObject, k: String): Double {
            val p = o[k] as? JsonPrimitive ?: return 0.0
            // Quoted numbers such as "1.5" count as 0 rather than being parsed from the string.
            if (p.isString) return 0.0
            val d = p.doubleOrNull ?: return 0.0
            // NaN and both infinities fail the finiteness test, so they become 0, like negatives.
            if (!d.isFinite() || d < 0.0) return 0.0
            return d
        }

        /** A non-negative count of at most 1,000,000, or 0. */
        private fun count(o: JsonObject, k: String): Int {
            val p = o[k] as? JsonPrimitive ?: return 0
            if (p.isString) return 0
            // A fractional value such as 2.5 has no long form and gives 0.
            val n = p.longOrNull ?: return 0
            // The bound is checked before narrowing, so toInt never wraps.
            return if (n < 0 || n > 1_000_000) 0 else n.toInt()
        }

        private fun text(o: JsonObject, k: String): String? {
            val p = o[k] as? JsonPrimitive ?: return null
            // A JSON null or a number yields null here, not its text.
            return if (p.isString) p.contentOrNull else null
        }

        /**
         * Parse a usage reply leniently: an absent or messy money or count value is simply 0,
         * and rows that don't parse (a bad mission id, a malformed day) are skipped. `null` when
         * there is no reply or the reply has no today block.
         */
        fun from(reply: JsonObject?): Usage? {
            reply ?: return null
            val today = reply["today"] as? JsonObject ?: return null
            // The cap applies before filtering, so rejected rows still use up the 90 slots.
            val days = (reply["days"] as? JsonArray).orEmpty().take(90).mapNotNull { el ->
                val o = el as? JsonObject ?: return@mapNotNull null
                val day = text(o, "day")?.takeIf { DAY.matches(it) } ?: return@mapNotNull null
                UsageDay(day, money(o, "cost_usd"), count(o, "tasks"))
            }
            val tasks = (reply["recent_tasks"] as? JsonArray).orEmpty().take(25).mapNotNull { el ->
                val o = el as? JsonObject ?: return@mapNotNull null
                val id = text(o, "mission_id")?.takeIf { MISSION.matches(it) } ?: return@mapNotNull null
                UsageTask(
                    id,
                    (o["ts_ms"] as? JsonPrimitive)?.longOrNull ?: 0L,
                    lane = text(o, "lane")?.takeIf { it in setOf("talk", "background", "review") } ?: "talk",
                    routine = (o["routine"] as? JsonPrimitive)?.booleanOrNull == true,
                    brain = text(o, "brain")?.takeIf { it in BrainView.BRAINS } ?: "claude",
                    model = text(o, "model")?.takeIf { MODEL.matches(it) } ?: "unknown",
                    costUsd = money(o, "cost_usd"),
                    pricing = text(o, "pricing_kind")
                        ?.takeIf { it in setOf("api_estimate", "subscription", "local_free") }
                        ?: "api_estimate",
                    title = text(o, "title")?.trim()?.take(80)?.takeIf { it.isNotEmpty() },
                )
            }
            // The window total is read from the reply itself, not summed from the day rows.
            return Usage(money(today, "cost_usd"), count(today, "tasks"), money(reply, "total_cost_usd"), days, tasks)
        }

        /** The week line, or null when there is no usage or the total is not above zero. */
        fun weekLine(usage: Usage?): String? {
            val week = usage?.windowUsd ?: return null
            return if (week > 0.0) "This week, about ${dollars(week)} at the maker's prices." else null
        }

        /** Under a cent is "under $0.01", below $100 is cents, above that whole dollars with grouping. */
        fun dollars(usd: Double): String = when {
            usd <= 0.0 -> "$0.00"
            usd < 0.01 -> "under $0.01"
            // For example 3.456 gives "$3.46"; 1234.6 falls to the next branch and gives "$1,235".
            usd < 100 -> "$" + "%.2f".format(Locale.ROOT, usd)
            else -> "$" + "%,.0f".format(Locale.ROOT, usd)
        }
    }
}
