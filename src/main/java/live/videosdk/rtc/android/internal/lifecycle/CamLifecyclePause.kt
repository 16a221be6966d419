package live.videosdk.rtc.android.internal.lifecycle

/**
 * Remembers whether the camera was turned off by a lifecycle stop, so that the
 * matching resume turns it back on only if that pause is still in effect and the
 * camera is currently off.
 */
internal class CamLifecyclePause {
    @Volatile
    private var pausedByUs = false

    /** Call on resume. Returns `true` if the camera should be turned back on. */
    fun onResumed(camOn: Boolean): Boolean {
        // Cleared on every resume, so one stop allows at most one resume.
        val shouldResume = pausedByUs && !camOn
        pausedByUs = false
        return shouldResume
    }

    /** Call on stop. Returns `true` if the camera should be turned off. */
    fun onStopped(camOn: Boolean): Boolean {
        // Only a stop that finds the camera on records the pause and asks for it to be turned off.
        if (camOn) pausedByUs = true
        return camOn
    }
}
