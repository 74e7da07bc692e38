package ai.quatalia.client

import java.util.concurrent.ConcurrentHashMap
import kotlin.math.pow

/**
 * Reads the scene's SVG drawings, bundled as resources, into flat cell runs and
 * recolours them for the current [Light].
 */
object SceneArt {

    /**
     * Keyed by drawing name. Two racing first reads may both parse, but only the first stored Art
     * is kept and returned afterwards.
     */
    private val cache = ConcurrentHashMap<String, Art>()

    /**
     * The drawing's viewBox (min-x, min-y, width, height); all four are zero when the viewBox is
     * absent or does not give four numbers.
     */
    class Art(val left: Float, val top: Float, val width: Float, val height: Float, val runs: List<Run>)

    /**
     * One drawable cell run, in SVG user space. [parts] holds the element's classes
     * together with those of its enclosing groups, so a consumer can pick out the
     * bits it needs without parsing the SVG a second time.
     */
    class Run(
        val x: Float, val y: Float, val w: Float, val h: Float,
        val rgb: Int, val alpha: Float, val parts: Set<String>,
    )

    /** Coarse lighting state the scene is painted with. */
    enum class Light { Day, Dusk, Night }

    /** Lighting for an hour of the day: 7–17 day, 6 and 18–19 dusk, otherwise night. */
    fun lightAt(hour: Int): Light = when (hour) {
        in 7..17 -> Light.Day
        // Hour 6 is dusk like 18 and 19. Any hour outside 0..23 falls through to Night.
        6, in 18..19 -> Light.Dusk
        else -> Light.Night
    }

    /**
     * Background colour as 0xRRGGBB with no alpha byte.
     */
    fun sky(light: Light): Int = when (light) {
        Light.Day -> 0xF4F1E9
        Light.Dusk -> 0xF9D3C3
        Light.Night -> 0x161A20
    }

    /** The wide drawing, parsed once and cached. */
    fun wide(): Art = cache.getOrPut("wide") { parse(resource("wide")) }

    /** The narrow drawing, parsed once and cached. */
    fun narrow(): Art = cache.getOrPut("narrow") { parse(resource("narrow")) }

    private fun resource(name: String): String {
        // Only reachable from [wide]/[narrow], which populate the cache on first read.
        return SceneArt::class.java
            .getResourceAsStream("/ai/quatalia/client/scene/$name.svg")
            ?.use { it.readBytes().decodeToString() }
            ?: error("the scene's drawing is missing: $name.svg")
    }

    // Minimal SVG reading, for the one shape these files are: a flat list of
    // <rect> and path-run cells in <g>s, tagged by their class attributes.
    private val TAG = Regex("<(/?)(g|path|rect|svg)\\b([^>]*)>")
    private val ATTR = Regex("([A-Za-z-]+)=\"([^\"]*)\"")
    /**
     * Matches only one space between x and y and unsigned width and height. The closing "h-" value
     * is matched but not compared with the width.
     */
    private val RUN = Regex("M(-?\\d+(?:\\.\\d+)?) (-?\\d+(?:\\.\\d+)?)h(\\d+(?:\\.\\d+)?)v(\\d+(?:\\.\\d+)?)h-\\d+(?:\\.\\d+)?z")

    /**
     * The scene's classes that read as a small light source. Outside [Light.Day]
     * they keep their own colour while the rest of the drawing is recoloured.
     */
    private val LIT = setOf("eye", "w0", "w1", "w2", "caret", "led")

    fun parse(svg: String): Art {
        val runs = ArrayList<Run>(4_096)
        val groups = ArrayDeque<Set<String>>()
        var box = floatArrayOf(0f, 0f, 0f, 0f)
        for (tag in TAG.findAll(svg)) {
            val closing = tag.groupValues[1] == "/"
            val name = tag.groupValues[2]
            val attrs = ATTR.findAll(tag.groupValues[3]).associate { it.groupValues[1] to it.groupValues[2] }
            val parts = attrs["class"]?.split(' ')?.filter { it.isNotBlank() }?.toSet() ?: emptySet()
            when {
                name == "svg" -> if (!closing) {
                    // Runs of spaces leave empty pieces, which mapNotNull drops. Any other
                    // separator, such as commas, gives fewer than four numbers, so box keeps its
                    // zeros.
                    attrs["viewBox"]?.split(' ')?.mapNotNull { it.toFloatOrNull() }
                        ?.takeIf { it.size == 4 }?.let { box = it.toFloatArray() }
                }
                // A stray closing </g> with nothing open leaves the stack empty.
                name == "g" -> if (closing) groups.removeLastOrNull() else groups.addLast(parts)
                else -> {
                    // Only "#rrggbb" fills count. Named colours, "#rgb" and "none" skip the
                    // element, and continue moves to the next tag.
                    val fill = attrs["fill"]?.takeIf { it.startsWith("#") && it.length == 7 } ?: continue
                    val rgb = fill.substring(1).toInt(16)
                    val alpha = attrs["opacity"]?.toFloatOrNull() ?: 1f
                    // Classes from every enclosing <g>, outer first, plus the element's own.
                    val all = groups.flatten().toSet() + parts
                    if (name == "rect") {
                        // A missing or unparsable coordinate or size counts as 0.
                        runs += Run(num(attrs, "x"), num(attrs, "y"), num(attrs, "width"), num(attrs, "height"), rgb, alpha, all)
                    } else {
                        // Paths are read only as rectangle runs ("M x y h w v h h -w z");
                        // any other path data is skipped.
                        for (m in RUN.findAll(attrs["d"] ?: "")) {
                            val (x, y, w, h) = m.destructured
                            runs += Run(x.toFloat(), y.toFloat(), w.toFloat(), h.toFloat(), rgb, alpha, all)
                        }
                    }
                }
            }
        }
        return Art(box[0], box[1], box[2], box[3], runs)
    }

    private fun num(attrs: Map<String, String>, key: String): Float =
        attrs[key]?.toFloatOrNull() ?: 0f

    /** The sun — an unclassed cell of the sun's colour in the upper part of the drawing. */
    fun isSun(run: Run, art: Art): Boolean =
        run.rgb == 0xED4B27 && run.parts.isEmpty() && run.y < art.top + art.height * 0.4f

    /**
     * The colour a run paints. By Day every run keeps its own colour, as do the [LIT]
     * light sources at any hour. Otherwise Dusk warms the run, and Night re-shades it
     * by luminance into a cold family that keeps a little of the original hue.
     */
    fun colour(run: Run, art: Art, light: Light): Int {
        if (light == Light.Day || run.parts.any { it in LIT }) return run.rgb
        val r = run.rgb shr 16 and 0xFF
        val g = run.rgb shr 8 and 0xFF
        val b = run.rgb and 0xFF
        return when (light) {
            // White at dusk becomes (252, 220, 198), that is 0xFCDCC6.
            Light.Dusk -> rgb(r * 0.92 + 18, g * 0.84 + 6, b * 0.78)
            else -> when {
                isSun(run, art) -> 0xECE8DD
                // White and near-white cells get one fixed night colour.
                run.rgb == 0xFFFFFF || run.rgb == 0xFBFAF6 -> 0x3A4048
                else -> {
                    // Re-shade by luminance so the form survives, then mix in a small
                    // share of the original colour.
                    val luma = (0.2126 * r + 0.7152 * g + 0.0722 * b) / 255.0
                    // luma lies in 0..1, so shade does too. The exponent darkens mid-tones more
                    // than the ends.
                    val shade = luma.pow(1.35)
                    val holdOnToHue = 0.081
                    // Black at night becomes 20·0.82, 24·0.82, 30·0.82, which gives (16, 19, 24).
                    rgb(
                        (20 + shade * 120) * (1 - 0.18) + r * holdOnToHue,
                        (24 + shade * 132) * (1 - 0.18) + g * holdOnToHue,
                        (30 + shade * 150) * (1 - 0.18) + b * holdOnToHue,
                    )
                }
            }
        }
    }

    /**
     * toInt truncates, then each channel is clamped to 0..255, so out-of-range mixes saturate
     * instead of spilling into the next byte.
     */
    private fun rgb(r: Double, g: Double, b: Double): Int =
        (r.toInt().coerceIn(0, 0xFF) shl 16) or
            ((g.toInt().coerceIn(0, 0xFF)) shl 8) or
            b.toInt().coerceIn(0, 0xFF)
}
