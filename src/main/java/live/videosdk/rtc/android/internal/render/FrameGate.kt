package live.videosdk.rtc.android.internal.render

/**
 * Dedup state for a render loop: remembers the last sequence number rendered and
 * reports whether a different one is available, so a sequence that does not advance
 * is not rendered again.
 */
internal class FrameGate {
    /**
     * Starts at Long.MIN_VALUE so the first seq counts as new unless it equals that value.
     */
    private var last: Long = Long.MIN_VALUE

    /** True iff [seq] differs from the last marked seq. */
    fun isNew(seq: Long): Boolean = seq != last

    /** Mark [seq] as rendered — the next [isNew] for an equal seq returns false. */
    fun mark(seq: Long) {
        last = seq
    }
}
