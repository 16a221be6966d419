package live.videosdk.rtc.android

import android.app.Activity

import live.videosdk.rtc.android.internal.capture.WhiteOverlayScreenFlash

/**
 * A transient on-screen flash cue. Implement [show]/[hide] for a custom cue, or use
 * [ScreenFlash.whiteOverlay].
 */
interface ScreenFlash {
    /** Start the flash. */
    fun show()

    /** End the flash. */
    fun hide()

    companion object {
        /** A [ScreenFlash] that shows a white overlay over the given [Activity]. */
        @JvmStatic
        fun whiteOverlay(activity: Activity): ScreenFlash = WhiteOverlayScreenFlash(activity)
    }
}
