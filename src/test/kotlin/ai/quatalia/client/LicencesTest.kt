/*
 * Checks that Licences.parse turns a licence list JSON into parts sorted by name, each with its
 * licences in listed order. Unknown licence ids, blank names and blank content are left out or set
 * to null.
 */
package ai.quatalia.client

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class LicencesTest {
    @Test
    fun `the third-party licences are listed`() {
        val parts = Licences.parse("""{"licenses": {
              "MIT": {"name": "MIT License", "url": "https://opensource.org/licenses/MIT", "content": " "},
              "Apache-2.0": {"name": "Apache License 2.0", "content": "Licensed under..."}},
            "libraries": [
              {"uniqueId": "com.google.zxing:core", "artifactVersion": "3.5.3", "licenses": ["Apache-2.0"]},
              {"name": "Kotlin", "artifactVersion": "2.2.21", "licenses": ["Apache-2.0", "MIT", "GPL"]},
              {"name": "Kotlin", "artifactVersion": "2.2.21", "licenses": []},
              {"name": " ", "licenses": ["MIT"]}]}""")
        // Parts are sorted by name, and the part with no name is named by its uniqueId. The second
        // Kotlin entry and the blank-named one are dropped.
        assertEquals(listOf("Kotlin", "com.google.zxing:core"), parts.map { it.name })
        // Licence names are joined with " or " in listed order, and the unknown GPL id is skipped.
        assertEquals("Apache License 2.0 or MIT License", parts[0].licenceLine)
        // Blank content becomes null, while the url is kept.
        assertEquals(Licence("MIT License", "https://opensource.org/licenses/MIT", null), parts[0].licences[1])
        // No licences give an empty line.
        assertEquals("", Part("x", null, emptyList()).licenceLine)
        // A top-level array is refused with IllegalArgumentException.
        assertThrows<IllegalArgumentException> { Licences.parse("[]") }
    }
}
