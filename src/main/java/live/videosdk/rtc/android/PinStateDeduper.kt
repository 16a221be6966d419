package live.videosdk.rtc.android

import java.util.concurrent.ConcurrentHashMap

internal class PinStateDeduper {
    data class Last(val cam: Boolean, val share: Boolean, val pinnedBy: String?)

    private val last = ConcurrentHashMap<String, Last>()

    /** True when (camPinned, sharePinned, pinnedBy) differs from the last value for this participant. */
    fun accept(participantId: String, cam: Boolean, share: Boolean, pinnedBy: String?): Boolean {
        val next = Last(cam, share, pinnedBy)
        /**
         * put swaps in the new tuple and returns the old one; a first call sees null, so it
         * returns true.
         */
        val prev = last.put(participantId, next)
        return prev != next
    }

    fun clear() {
        last.clear()
    }
}
