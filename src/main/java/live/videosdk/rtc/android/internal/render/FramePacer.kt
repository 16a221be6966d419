package live.videosdk.rtc.android.internal.render

import live.videosdk.rtc.android.internal.ffi.VideoSDKBridge

/**
 * Pacing state + policy for a render poll loop. Tracks the last version seen and
 * picks the next poll interval from the target fps.
 *
 * The fps parameter is a getter so changes are picked up between iterations.
 */
internal class FramePacer(private val fps: () -> Int?) {
    private companion object {
        /** Used when the fps getter returns null or an out-of-range value. */
        const val DEFAULT_FPS = 30

        /** Highest accepted fps; larger values fall back to [DEFAULT_FPS]. */
        const val MAX_FPS = 120
    }

    /** Last version passed to [afterPoll] (advances only when `rc > 0`). */
    var lastVersion: Long = 0L
        private set

    /** Current loop interval in ms (`1000 / fps`). Null or out-of-range (`< 1` or > `MAX_FPS`) values fall back to `DEFAULT_FPS`. */
    fun frameIntervalMs(): Long {
        // Read on every call so an fps change applies from the next poll.
        val effective = fps()
            ?.takeIf { it in 1..MAX_FPS }
            ?: DEFAULT_FPS
        // Integer division: 30 fps gives 33 ms, 120 fps gives 8 ms, and 0 or 500 fall back to 33
        // ms.
        return 1000L / effective
    }

    /**
     * Update [lastVersion] from [rc] and pick the next loop interval. A positive [rc]
     * is recorded and yields half the frame interval; `rc == -2` yields a quarter of
     * the frame interval (at least 1 ms); any other value keeps the full interval.
     *
     * @return the interval to schedule the next poll, in ms.
     */
    fun afterPoll(rc: Long): Long {
        val interval = frameIntervalMs()
        return when {
            rc > 0 -> {
                lastVersion = rc
                // A new version arrived, so poll sooner: at 30 fps 33 ms becomes 16 ms.
                interval / 2
            }
            // At 30 fps this is 33 / 4 = 8 ms; the 1 ms floor keeps the delay positive.
            rc == VideoSDKBridge.POLL_NO_NEW_FRAME -> maxOf(1L, interval / 4)
            else -> interval
        }
    }
}
