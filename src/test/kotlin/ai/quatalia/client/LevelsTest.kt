/*
 * Reads levels views with Levels.of and checks the chosen level, the order, which levels are
 * higher, the digest of a higher level's words, and the waiting and button words. It also checks
 * that a view whose level matches no kept row gives null.
 */
package ai.quatalia.client

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LevelsTest {
    /**
     * The root row is given here to show it is left out of the levels.
     */
    private val rows = """[{"name": "closed", "title": "Closed", "words": "Nothing leaves."},
        {"name": "web", "title": "The web", "line": "Reads pages", "words": "It may read the web."},
        {"name": "full", "title": "Full access", "words": "It may do anything."},
        {"name": "root", "title": "Root", "words": "x"}]"""

    @Test
    fun `the levels and the upgrade words are read`() {
        val view = Levels.of(json("""{"level": "web", "levels": $rows, "keeper": false}"""))!!
        assertEquals("The web", view.chosen?.title)
        // Root is dropped and the rest keep their given order.
        assertEquals(listOf("closed", "web", "full"), view.levels.map { it.name })
        assertEquals("web", view.usual)
        assertTrue(view.settled)
        assertTrue(view.higher("full"))
        assertFalse(view.higher("closed"))
        // A higher level gives the SHA-256 of its words. The chosen level itself gives null.
        assertEquals(sha("It may do anything."), view.shown("full"))
        assertNull(view.shown("web"))
        // With no keeper the wait is NO_KEEPER, and with a keeper it is RESTARTING.
        assertEquals(Levels.NO_KEEPER, Levels.waiting(view))
        assertEquals(Levels.RESTARTING, Levels.waiting(view.copy(keeper = true)))
        assertEquals("Give Full access", Levels.yes("full"))
        // Most levels read "Give" and the title, while the web level has its own words.
        assertEquals("Allow the web", Levels.yes("web"))
    }

    @Test
    fun `a view whose level names no row is none`() {
        // Root is not a kept row, so the view is null.
        assertNull(Levels.of(json("""{"level": "root", "levels": $rows}""")))
        // A row without words does not count, so this level also matches nothing.
        assertNull(Levels.of(json("""{"level": "full", "levels": [{"name": "full", "title": "Full"}]}""")))
        assertNull(Levels.of(null))
    }
}
