package ai.quatalia.client

import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

// Which inbox notices warrant an unprompted remark. A notice older than
// the window is never announced, and notices already starting or marked
// quiet are left alone too.
object NoticeAlerts {
    const val MAX_PER_CHECK = 3
    // On a first read the backlog is mostly history, so only the last hour
    // counts; otherwise the first check would announce every old notice.
    const val FIRST_READ_MS = 60 * 60_000L
    const val STALE_MS = 24 * 60 * 60_000L

    fun due(notices: List<Presentation.Notice>, firstRead: Boolean, nowMs: Long): List<Presentation.Notice> {
        val window = if (firstRead) FIRST_READ_MS else STALE_MS
        return notices
            .filter { !it.starting && !it.quiet && nowMs - it.createdMs < window }
            .sortedBy { it.seq }
            .takeLast(MAX_PER_CHECK)
    }

    fun title(notice: Presentation.Notice): String = Presentation.noticeTitle(notice)

    // Per-client cursor ("clientId:seq"): a cursor saved for another client
    // id does not count.
    fun cursor(saved: String?, clientId: String): Long? {
        val parts = saved?.split(':', limit = 2) ?: return null
        if (parts.size != 2 || parts[0] != clientId) return null
        // Rejects a negative or non-numeric seq.
        return parts[1].toLongOrNull()?.takeIf { it >= 0 }
    }

    fun saved(previous: String?, clientId: String, seq: Long): String =
        "$clientId:${maxOf(seq, cursor(previous, clientId) ?: 0L)}"

    // The read-aloud wording of how long something lasts; "until you stop it"
    // when there is no end time.
    fun until(
        untilMs: Long,
        nowMs: Long,
        zone: TimeZone = TimeZone.getDefault(),
        locale: Locale = Locale.getDefault(),
    ): String {
        // Zero or negative means no end time.
        if (untilMs <= 0L) return "until you stop it"
        // Day of year is at most 366, so this key is distinct for each calendar day in the zone.
        fun day(t: Long): Int = Calendar.getInstance(zone, locale).run { timeInMillis = t; get(Calendar.YEAR) * 400 + get(Calendar.DAY_OF_YEAR) }
        val format = if (day(untilMs) == day(nowMs)) {
            DateFormat.getTimeInstance(DateFormat.SHORT, locale)
        } else {
            DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale)
        }
        // Formats in the same zone used for the same-day test.
        format.timeZone = zone
        return "until ${format.format(Date(untilMs))}"
    }
}
