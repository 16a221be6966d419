package live.videosdk.rtc.android.lib

/**
 * Health states of a stream.
 */
enum class StreamState {
    /** A freeze was detected. */
    FREEZE_DETECTED,

    /** The active freeze has cleared. */
    FREEZE_RESOLVED,

    /** The stream is active. */
    ACTIVE,

    /** The stream has ended. */
    ENDED,

    /** The stream is stuck. */
    STUCK
}
