package ai.quatalia.client

import kotlin.random.Random

/** A character's look: head top, eyes, stance, markings on top of the head and body colour. */
data class Look(
    val top: String = "mark",
    val eyes: String = "slots",
    val stance: String = "stand",
    val on: String = "none",
    val colour: String = "Ink",
) {
    /** The body's colour. */
    val argb: Long get() = COLOURS[colour] ?: COLOURS.getValue("Ink")

    /** Colour of the marking tips: Signal, or Ink when the body itself is Signal. */
    val tipArgb: Long
        get() = if (colour == "Signal") COLOURS.getValue("Ink") else COLOURS.getValue("Signal")

    /** The body as WIDTH x HEIGHT rows: '#' is body, '.' is empty, 'a' is a marking tip. */
    val grid: List<String>
        get() {
            val body = buildList {
                add(".............")
                add(".............")
                // getValue throws on an unknown name; parse only builds looks from known keys.
                addAll(TOPS.getValue(top))
                // Two empty rows, two top rows, eight body rows and two stance rows make the 14
                // rows of HEIGHT, and every row must be WIDTH characters.
                repeat(8) { add("#############") }
                addAll(STANCES.getValue(stance))
            }.map { it.toCharArray() }
            // Each marking gets a tip in the top row and a stem down to the head.
            ON.getValue(on).forEach { x ->
                body[0][x] = 'a'
                var y = 1
                // The stem fills rows 1 to 3 only until it meets the head, so on "dome" at x 3 it
                // is one cell long, and through the gap of "ears" at x 6 it is two.
                while (y < 4 && body[y][x] != '#') {
                    body[y][x] = '#'
                    y++
                }
            }
            return body.map { String(it) }
        }

    /** Eye rectangles {x, y, w, h} for the given gaze and lids. */
    fun eyes(dx: Int = 0, dy: Int = 0, lids: Lids = Lids.Open): List<IntArray> =
        EYES.getValue(eyes).map { (x, y, w, h) ->
            val eDx = dx.coerceIn(-1, 1)
            val eDy = dy.coerceIn(-1, 1)
            when (lids) {
                // The 2 moves eye rows below the two marking rows, and the gaze shifts an eye at
                // most one cell either way.
                Lids.Open -> intArrayOf(x + eDx, 2 + y + eDy, w, h)
                // Line keeps only the eye's bottom row. Half keeps the top half rounded up, so h 3
                // gives 2.
                Lids.Line -> intArrayOf(x + eDx, 2 + y + eDy + h - 1, w, 1)
                Lids.Half -> intArrayOf(x + eDx, 2 + y + eDy, w, (h + 1) / 2)
            }
        }

    enum class Lids { Open, Line, Half }

    data class Gaze(val dx: Int = 0, val dy: Int = 0, val lids: Lids = Lids.Open)

    /**
     * The order and separator must match what parse reads back.
     */
    fun encode(): String = listOf(top, eyes, stance, on, colour).joinToString(",")

    companion object {
        const val WIDTH = 13
        const val HEIGHT = 14

        val TOPS: Map<String, List<String>> = linkedMapOf(
            "mark" to listOf("###########..", "############."),
            "block" to listOf("#############", "#############"),
            "round" to listOf(".###########.", "#############"),
            "dome" to listOf("..#########..", ".###########."),
            "ears" to listOf("####.....####", "#############"),
        )
        val STANCES: Map<String, List<String>> = linkedMapOf(
            "stand" to listOf("####.....####", "####.....####"),
            "thin" to listOf(".##.......##.", ".##.......##."),
            "sit" to listOf("#############", ".###########."),
        )
        val EYES: Map<String, List<List<Int>>> = linkedMapOf(
            "slots" to listOf(listOf(3, 3, 2, 4), listOf(8, 3, 2, 4)),
            "dots" to listOf(listOf(3, 4, 2, 2), listOf(8, 4, 2, 2)),
            "wide" to listOf(listOf(2, 4, 3, 3), listOf(8, 4, 3, 3)),
            "one" to listOf(listOf(5, 3, 3, 4)),
        )
        val ON: Map<String, List<Int>> = linkedMapOf(
            "none" to emptyList(),
            "antenna" to listOf(6),
            "twin" to listOf(3, 9),
        )
        val COLOURS: Map<String, Long> = linkedMapOf(
            "Ink" to 0xFF242720, "Signal" to 0xFFED4B27,
            "Moss" to 0xFF5D7A3A, "Lake" to 0xFF3D6F8E, "Clay" to 0xFFA8553A, "Plum" to 0xFF6E4A72,
        )

        val MARK = Look()

        /** The starter faces. */
        val FACES = listOf(
            MARK,
            Look("round", "dots", "stand", "antenna", "Signal"),
            Look("ears", "slots", "thin", "none", "Moss"),
            Look("dome", "one", "sit", "antenna", "Lake"),
            Look("block", "wide", "stand", "twin", "Clay"),
            Look("mark", "dots", "thin", "none", "Plum"),
            Look("round", "slots", "sit", "none", "Ink"),
            Look("ears", "wide", "stand", "none", "Signal"),
            Look("dome", "slots", "thin", "twin", "Moss"),
            Look("block", "one", "stand", "antenna", "Plum"),
            Look("round", "wide", "thin", "twin", "Clay"),
            Look("mark", "one", "sit", "antenna", "Lake"),
        )

        /** Eye direction and lids at time [ms]: side to side while looking, a wander when idle. */
        fun gaze(ms: Long, looking: Boolean, seed: Int = 0): Gaze {
            // Blink period and phase both depend on the seed.
            val blinkEvery = 2_600L + seed.mod(7) * 520L
            // The period runs from 2600 to 5720 ms in 520 ms steps, and the lids close for its
            // first 130 ms. mod keeps this right for negative seeds and times.
            val blink = (ms + seed * 373L).mod(blinkEvery) < 130
            val lids = if (blink) Lids.Line else Lids.Open
            if (looking) {
                val cycle = listOf(0 to 0, -1 to 0, -1 to 0, 0 to 0, 1 to 0, 1 to 0)
                // Each step lasts 420 ms, so one sweep takes 2520 ms and rests two steps at each
                // side.
                val (dx, dy) = cycle[(ms / 420).mod(6)]
                return Gaze(dx, dy, lids)
            }
            // Idle: a slow wander, hashed from the time slot and seed.
            val cycle = listOf(0 to 0, 0 to 0, -1 to 0, 1 to 0, 0 to -1, 0 to 0, 1 to 0)
            // Each 2300 ms slot gets one gaze. If the product wraps past Long's range, mod(7)
            // still gives an index from 0 to 6.
            val (dx, dy) = cycle[((((ms + seed * 911L) / 2_300L) * 2654435761 + seed).mod(7))]
            return Gaze(dx, dy, lids)
        }

        /** A random look that differs from [from]. */
        fun shuffle(from: Look, random: Random = Random.Default): Look {
            var next: Look
            // With 1080 possible looks the loop always ends, almost always on the first draw.
            do {
                next = Look(TOPS.keys.random(random), EYES.keys.random(random),
                    STANCES.keys.random(random), ON.keys.random(random), COLOURS.keys.random(random))
            } while (next == from)
            return next
        }

        /** Reads the five comma-separated parts, or the older "shape:colour" form;
         *  anything else gives MARK. */
        fun parse(text: String?): Look {
            if (text.isNullOrBlank()) return MARK
            val five = text.split(',')
            if (five.size == 5) {
                val (top, eyes, stance, on, colour) = five
                // A five-part text with any unknown name gives MARK and is not tried as the older
                // form.
                return if (top in TOPS && eyes in EYES && stance in STANCES && on in ON && colour in COLOURS)
                    Look(top, eyes, stance, on, colour) else MARK
            }
            val old = text.split(':')
            if (old.size != 2) return MARK
            // An unknown old colour falls back to Ink, and an unknown old shape keeps its colour
            // on MARK.
            val colour = mapOf("Ink" to "Ink", "Sunset" to "Signal", "Moss" to "Moss",
                "Stone" to "Clay")[old[1]] ?: "Ink"
            return when (old[0]) {
                "round" -> Look("round", "slots", "stand", "none", colour)
                "tall" -> Look("dome", "slots", "thin", "antenna", colour)
                "wide" -> Look("ears", "wide", "stand", "none", colour)
                else -> MARK.copy(colour = colour)
            }
        }
    }
}
