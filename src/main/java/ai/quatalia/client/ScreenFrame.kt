package ai.quatalia.client

/**
 * The frame the phone is showing (a [ScreenView.frame] output): the JPEG the
 * desktop sent, plus the desktop pixel size the taps must be mapped back to.
 */
class ScreenFrame(val jpeg: ByteArray, val width: Int, val height: Int)
