package ai.quatalia.client

/**
 * A small amplitude endpointer.
 *
 * Calibrates a floor from the first [calibrateMs], then cuts the turn once
 * speech has lasted ≥ [minSpeechMs] and [pauseMs] of quiet follows; without
 * enough speech it gives up after [giveUpMs].
 *
 * A pure state machine over per-block RMS levels.
 */
class Endpoint(
    private val blockMs: Int = 100,
    private val calibrateMs: Int = 300,
    private val minSpeechMs: Int = 300,
    private val pauseMs: Int = 1200,
    private val giveUpMs: Int = 6000,
) {
    private var elapsed = 0
    private var speech = 0
    private var quiet = 0
    private var floor = 0f

    /** True once at least [minSpeechMs] of speech was heard. */
    val heard: Boolean get() = speech >= minSpeechMs

    /** Feed one block's RMS level; true once the turn should be cut. */
    fun offer(rms: Float): Boolean {
        elapsed += blockMs
        if (elapsed <= calibrateMs) {
            floor = maxOf(floor, rms)
            return false
        }
        // The floor is the loudest calibration block. With a floor of 0.02, a block needs more
        // than 0.06 to count.
        val loud = rms > maxOf(floor * 3f, MIN_SPEECH)
        if (loud) {
            speech += blockMs
            // Speech adds up across gaps, but the quiet count needs an unbroken run.
            quiet = 0
        } else {
            quiet += blockMs
        }
        // With the defaults, the turn is cut after 1200 ms of quiet following 300 ms of speech.
        // Otherwise it gives up at 6000 ms, a total that includes calibration.
        return if (speech >= minSpeechMs) quiet >= pauseMs else elapsed >= giveUpMs
    }

    companion object {
        // lowest level counted as speech, whatever the calibrated floor
        const val MIN_SPEECH = 0.01f
    }
}
