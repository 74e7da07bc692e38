/*
 * Checks how an SVG scene is read into coloured rectangles and recoloured for the hour. Each rect,
 * and each rectangle subpath of a path, becomes a run that carries the classes of its group and
 * its own. The colour of a run is then chosen from its fill and the light for the hour.
 */
package ai.quatalia.client

import ai.quatalia.client.SceneArt.Light
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SceneArtTest {
    /**
     * The rect with a named colour and the diagonal path do not become runs. The two-subpath path
     * gives two runs, so there are five in all.
     */
    private val svg = """<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 100 50">
        <g class="house"><rect x="1" y="2" width="3" height="4" fill="#ffffff" class="wall"/>
          <path d="M10 20h5v2h-5zM0 0h1v1h-1z" fill="#000000" opacity="0.5"/></g>
        <rect x="5" y="5" width="1" height="1" fill="#ED4B27"/>
        <rect class="eye" x="0" y="0" width="1" height="1" fill="#123456"/>
        <rect x="0" y="0" width="9" height="9" fill="red"/>
        <path d="M0 0 L5 5" fill="#00ff00"/></svg>"""

    @Test
    fun `the scene is painted for the hour`() {
        val art = SceneArt.parse(svg)
        assertEquals(listOf(0f, 0f, 100f, 50f), listOf(art.left, art.top, art.width, art.height))
        assertEquals(5, art.runs.size)
        // The fourth run is the rect with the sun fill. A run takes its enclosing group's class
        // along with its own, and opacity becomes alpha.
        val (wall, dark, _, sun, eye) = art.runs
        assertEquals(setOf("house", "wall"), wall.parts)
        assertEquals(listOf(10f, 20f, 5f, 2f, 0.5f), listOf(dark.x, dark.y, dark.w, dark.h, dark.alpha))
        assertEquals(setOf("house"), dark.parts)
        assertTrue(SceneArt.isSun(sun, art))

        // Among the hours tried, 6 and 19 are dusk, 12 is day and 20 is night.
        assertEquals(Light.Day, SceneArt.lightAt(12))
        assertEquals(Light.Dusk, SceneArt.lightAt(6))
        assertEquals(Light.Dusk, SceneArt.lightAt(19))
        assertEquals(Light.Night, SceneArt.lightAt(20))
        assertEquals(0x161A20, SceneArt.sky(Light.Night))

        // By day a fill is kept as it is, while at dusk and at night it is remapped, with the dark
        // fill going darker than the wall. At night the sun gets a fixed colour, and the run
        // classed eye keeps its own fill.
        assertEquals(0xFFFFFF, SceneArt.colour(wall, art, Light.Day))
        assertEquals(0xFCDCC6, SceneArt.colour(wall, art, Light.Dusk))
        assertEquals(0x3A4048, SceneArt.colour(wall, art, Light.Night))
        assertEquals(0x101318, SceneArt.colour(dark, art, Light.Night))
        assertEquals(0xECE8DD, SceneArt.colour(sun, art, Light.Night))
        assertEquals(0x123456, SceneArt.colour(eye, art, Light.Night))
    }

    @Test
    fun `the shipped drawings load`() {
        // The bundled wide and narrow drawings load and measure 320 on the side each check reads.
        assertEquals(320f, SceneArt.wide().width)
        assertEquals(320f, SceneArt.narrow().height)
    }
}
