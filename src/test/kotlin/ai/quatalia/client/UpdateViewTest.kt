/*
 * Checks that UpdateView reads the daemon's update status leniently, replacing or dropping values
 * it cannot use, and that its zone and hour helpers accept and format as expected.
 */
package ai.quatalia.client

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class UpdateViewTest {
    @Test
    fun `the update status is read and bounded`() {
        // The null note is dropped and the 130-character one is cut to 120; "yes" for auto still
        // reads as true.
        val view = UpdateView.from(json("""{"update": {"keeper": true, "current": "1.2.0", "state": "ready",
            "available": {"version": "1.3.0", "notes": ["Faster", null, "${"n".repeat(130)}"]},
            "auto": "yes", "at": "04:30", "zone": "Europe/Berlin", "checked_ms": 7}}"""))!!
        assertTrue(view.keeper && view.ready && view.auto)
        assertFalse(view.tonight || view.updating)
        assertEquals(listOf("Faster", "n".repeat(120)), view.notes)
        assertEquals("04:30", view.at)
        assertEquals(7L, view.checkedMs)
        // Markup in current gives null, and the impossible time 25:00 falls back to 03:00. A
        // missing state reads as idle, so an available version alone does not make the view ready.
        val odd = UpdateView.from(json("""{"update": {"current": "<b>1</b>", "at": "25:00", "auto": false,
            "available": {"version": "2.0"}}}"""))!!
        assertNull(odd.current)
        assertEquals("03:00", odd.at)
        assertEquals("idle", odd.state)
        assertFalse(odd.auto || odd.ready)
        // An update value that is not an object gives no view at all.
        assertNull(UpdateView.from(json("""{"update": 1}""")))
    }

    @Test
    fun `zones and hours`() {
        // A zone in Area/Location form is sendable even with three parts; a bare area, or one with
        // extra characters, is not.
        assertTrue(UpdateView.sendable("America/Argentina/Buenos_Aires"))
        assertTrue(UpdateView.sendable("UTC"))
        assertFalse(UpdateView.sendable("Europe"))
        assertFalse(UpdateView.sendable("Europe/Berlin; rm"))
        // hour drops a leading zero from the hour and leaves two-digit hours alone.
        assertEquals("4:30", UpdateView.hour("04:30"))
        assertEquals("14:30", UpdateView.hour("14:30"))
    }
}
