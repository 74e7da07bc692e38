/*
 * Checks how skills are read from a view, with learned ones under own and built-in ones under the
 * other key. It also covers how a title is formed from a name, how the counts are summed up, which
 * names may be forgotten, and how the time since a skill last changed is worded.
 */
package ai.quatalia.client

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SkillsTest {
    private val day = 86_400_000L

    @Test
    fun `the skills it learned and came with are read`() {
        // The entry with spaces and capitals in its name and the one with a blank description are
        // both dropped. The remaining title is capitalised with the hyphen turned into a space.
        // changed_ms is kept only when it is a JSON number, so the string "5" gives null.
        val view = Skills.view(json("""{"own": [{"name": "pdf-tools", "description": "Reads PDFs", "changed_ms": 5},
              {"name": "Bad Name", "description": "x"}, {"name": "empty", "description": " "}],
            "quatalia": [{"name": "mail", "description": "Writes mail", "changed_ms": "5"}]}"""))!!
        assertEquals(listOf("Pdf tools"), view.learned!!.map { it.title })
        assertEquals(5L, view.learned!![0].changedMs)
        assertNull(view.builtIn[0].changedMs)
        // The summary counts both kinds. An empty learned list reads as nothing learned yet, a
        // missing own key shows only the built-in count, and an empty own list with no built-ins
        // gives a heading.
        assertEquals("1 learned · 1 it came with", Skills.summary(view))
        assertEquals("Nothing learned yet · 1 it came with", Skills.summary(SkillsView(emptyList(), view.builtIn)))
        assertEquals("1 it came with", Skills.summary(Skills.view(json("""{"quatalia": [{"name": "mail", "description": "x"}]}"""))))
        assertEquals("What it has learned to do", Skills.summary(Skills.view(json("""{"own": []}"""))))
        // forgettable accepts a lowercase hyphenated name and refuses one with path characters.
        assertTrue(Skills.forgettable("pdf-tools"))
        assertFalse(Skills.forgettable("../etc"))
        assertEquals("Only your own phone can remove what it has learned.", Skills.explain("APP_NOT_APPROVER"))
    }

    @Test
    fun `when a skill last changed is worded`() {
        // Ages are counted in whole days of 86,400,000 ms. Half a day later and a time before the
        // change both read as today, and one day plus 1 ms is yesterday. 29 days stays in days, 45
        // and 60 days read as 1 and 2 months, and a skill with no change time gives null.
        val skill = Skill("s", "line", 100 * day)
        assertEquals("Updated today", Skills.changed(skill, 100 * day + day / 2))
        assertEquals("Updated today", Skills.changed(skill, 99 * day))
        assertEquals("Updated yesterday", Skills.changed(skill, 101 * day + 1))
        assertEquals("Updated 29 days ago", Skills.changed(skill, 129 * day))
        assertEquals("Updated 1 month ago", Skills.changed(skill, 145 * day))
        assertEquals("Updated 2 months ago", Skills.changed(skill, 160 * day))
        assertNull(Skills.changed(Skill("s", "line"), 0))
    }
}
