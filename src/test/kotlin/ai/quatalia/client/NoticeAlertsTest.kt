/*
 * Checks which notices are due to raise an alert, how a per-client read cursor is parsed and
 * saved, and how an end time is worded relative to now.
 */
package ai.quatalia.client

import ai.quatalia.client.Presentation.Notice
import java.util.Locale
import java.util.TimeZone
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class NoticeAlertsTest {
    /**
     * Times are epoch milliseconds, and now is 100 hours after the epoch, which is 04:00 on Jan 5
     * in UTC.
     */
    private val hour = 3_600_000L
    private val now = 100 * hour

    @Test
    fun `only fresh notices worth a remark are due, the last three by seq`() {
        // The starting flag and the quiet flag each exclude a notice, and Stale at 30 hours old is
        // too old. Old is then cut when only the last three eligible notices by seq are kept,
        // giving seq 5, 6, 7 in seq order. On a first read, Older, two hours old, is dropped as
        // well.
        val notices = listOf(
            Notice(5, now - 2 * hour, "Older", false, false),
            Notice(1, now - 10 * hour, "Old", false, false),
            Notice(2, now - 1000, "Starting", true, false),
            Notice(3, now - 1000, "Quiet", false, true),
            Notice(4, now - 30 * hour, "Stale", false, false),
            Notice(6, now - 1000, "New", false, false),
            Notice(7, now - 500, "Newest", false, false),
        )
        assertEquals(listOf("Older", "New", "Newest"), NoticeAlerts.due(notices, firstRead = false, nowMs = now).map(NoticeAlerts::title))
        assertEquals(listOf("New", "Newest"), NoticeAlerts.due(notices, firstRead = true, nowMs = now).map { it.title })
        // Sorting by creation time orders the three from oldest to newest, unlike the seq order
        // above.
        assertEquals(listOf("Old", "Older", "Newest"),
            notices.filter { it.seq in setOf(1L, 5L, 7L) }.sortedWith(CreatedMsComparator()).map { it.title })
    }

    @Test
    fun `the cursor is kept per client and never goes back`() {
        // The cursor is stored as client:seq. A different client name, a negative seq or null all
        // read as no cursor.
        assertEquals(12L, NoticeAlerts.cursor("phone:12", "phone"))
        assertNull(NoticeAlerts.cursor("tablet:12", "phone"))
        assertNull(NoticeAlerts.cursor("phone:-1", "phone"))
        assertNull(NoticeAlerts.cursor(null, "phone"))
        // For the same client, saved keeps the larger of the stored and new seq, and a value
        // stored for another client is replaced outright.
        assertEquals("phone:12", NoticeAlerts.saved("phone:12", "phone", 9))
        assertEquals("phone:15", NoticeAlerts.saved("phone:12", "phone", 15))
        assertEquals("phone:3", NoticeAlerts.saved("tablet:12", "phone", 3))
    }

    @Test
    fun `until is worded by day`() {
        val utc = TimeZone.getTimeZone("UTC")
        // 0 means no end. One hour ahead falls on the same day, so only the time 5:00 AM is shown,
        // and 24 hours ahead adds the date. The narrow no-break space that newer JDK locale data
        // puts before AM is replaced so the text compares the same on any JDK.
        assertEquals("until you stop it", NoticeAlerts.until(0, now))
        assertEquals("until 5:00 AM", NoticeAlerts.until(now + 1 * hour, now, utc, Locale.US).replace('\u202f', ' '))
        assertEquals("until Jan 6, 1970, 4:00 AM", NoticeAlerts.until(now + 24 * hour, now, utc, Locale.US).replace('\u202f', ' '))
    }
}
