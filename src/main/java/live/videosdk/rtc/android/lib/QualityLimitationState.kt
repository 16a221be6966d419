package live.videosdk.rtc.android.lib

/**
 * Phases of a quality-limitation cycle.
 */
enum class QualityLimitationState {
    /** A quality-limitation cycle has begun. */
    DETECTED,

    /** The active quality-limitation cycle has ended / resolved. */
    RESOLVED
}
