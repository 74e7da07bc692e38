/*
 * Checks how a robot look is read, drawn and varied. Text in the five-part comma form or the older
 * shape:colour form becomes a Look, and anything unreadable becomes MARK. A Look is drawn as a
 * fixed-height character grid, its eyes as rectangles that move with gaze and lids, and gaze
 * itself is worked out from a time value. The last test checks that shuffle always returns a
 * different look.
 */
package ai.quatalia.client

import kotlin.random.Random
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test

class LookTest {
    @Test
    fun `a look is read in both forms and written back`() {
        // The comma form gives the five fields in constructor order, and encode must write text
        // that parse reads back to an equal Look.
        val look = Look.parse("dome,one,sit,antenna,Lake")
        assertEquals(Look("dome", "one", "sit", "antenna", "Lake"), look)
        assertEquals(look, Look.parse(look.encode()))
        // An unknown colour name makes the whole look fall back to MARK, and null input does the
        // same.
        assertEquals(Look.MARK, Look.parse("dome,one,sit,antenna,Gold"))
        assertEquals(Look.MARK, Look.parse(null))
        // In the two-part form the first part picks a preset shape and the colour is mapped from
        // an older palette name, so Sunset becomes Signal. An unknown shape keeps MARK's parts but
        // still maps the colour, and three parts give MARK.
        assertEquals(Look("dome", "slots", "thin", "antenna", "Signal"), Look.parse("tall:Sunset"))
        assertEquals(Look.MARK.copy(colour = "Clay"), Look.parse("blob:Stone"))
        assertEquals(Look("round", "slots", "stand", "none", "Ink"), Look.parse("round:Teal"))
        assertEquals(Look.MARK, Look.parse("a:b:c"))
        // The exact ARGB values for Signal are fixed here, and tipArgb differs from argb for the
        // same colour.
        assertEquals(0xFFED4B27, look.copy(colour = "Signal").argb)
        assertEquals(0xFF242720, look.copy(colour = "Signal").tipArgb)
    }

    @Test
    fun `the body grid and its markings`() {
        val grid = Look("dome", "one", "sit", "antenna", "Lake").grid
        assertEquals(Look.HEIGHT, grid.size)
        // Rows are 13 characters wide: row 0 holds the antenna tip marked a, row 1 its stalk, and
        // # marks body cells.
        assertEquals(listOf("......a......", "......#......", "..#########.."), grid.take(3))
        assertEquals(listOf("#############", ".###########."), grid.takeLast(2))
        val ears = Look("ears", "one", "stand", "antenna", "Ink").grid
        // The ears head puts side blocks in the third row where the dome has its narrower top.
        assertEquals(listOf("......a......", "......#......", "####..#..####"), ears.take(3))
    }

    @Test
    fun `eyes follow the gaze and the lids`() {
        val look = Look.MARK
        // The four ints of each eye are checked exactly. Line lids give a last value of 1 and Half
        // lids 2, while with only dx set the last value is 4.
        assertArrayEquals(intArrayOf(4, 5, 2, 4), look.eyes(dx = 5)[0])
        assertArrayEquals(intArrayOf(3, 8, 2, 1), look.eyes(lids = Look.Lids.Line)[0])
        assertArrayEquals(intArrayOf(8, 4, 2, 2), look.eyes(dy = -1, lids = Look.Lids.Half)[1])
        // At time 0 the eyes are centred with Line lids, at 420 they look left and are open, and
        // at four times 420 they look right. When not looking, the result is centred and open.
        assertEquals(Look.Gaze(0, 0, Look.Lids.Line), Look.gaze(0, looking = true))
        assertEquals(Look.Gaze(-1, 0, Look.Lids.Open), Look.gaze(420, looking = true))
        assertEquals(Look.Gaze(1, 0, Look.Lids.Open), Look.gaze(420 * 4, looking = true))
        assertEquals(Look.Gaze(0, 0, Look.Lids.Open), Look.gaze(200, looking = false))
    }

    @Test
    fun `a shuffled look is always another`() {
        // Fifty fixed seeds keep the check repeatable while covering many random draws.
        repeat(50) { seed -> assertNotEquals(Look.MARK, Look.shuffle(Look.MARK, Random(seed))) }
    }
}
