package live.videosdk.rtc.android.internal.capture

/**
 * Debounces orientation changes. A new value becomes pending when proposed and is accepted by
 * [settle] only once it has stayed pending for at least [windowMs]; proposing a different value
 * restarts the window.
 */
internal class OrientationDebounce(private val windowMs: Long, initial: Int) {
    var accepted: Int = initial
        private set
    private var pending: Int? = null
    private var since = 0L

    /** Feed a freshly observed [value] at time [nowMs]. Returns true when [value] becomes the new
     * pending candidate (restarting the window), false otherwise. */
    fun propose(value: Int, nowMs: Long): Boolean {
        // Proposing the value already accepted cancels any pending change, so a brief flip away
        // and back never commits.
        if (value == accepted) {
            pending = null
            return false
        }
        // Re-proposing the value already pending keeps its original start time, so repeated
        // observations do not extend the window.
        if (pending != value) {
            pending = value
            since = nowMs
            return true
        }
        return false
    }

    /** Commit the pending value as accepted once it has been pending for at least [windowMs].
     * Returns the newly accepted value, or null if nothing was committed. */
    fun settle(nowMs: Long): Int? {
        val p = pending ?: return null
        // With windowMs 300 and pending since 1000, settle(1299) returns null and settle(1300)
        // commits.
        if (nowMs - since < windowMs) return null
        accepted = p
        pending = null
        return p
    }
}
