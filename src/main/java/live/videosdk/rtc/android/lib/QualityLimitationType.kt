package live.videosdk.rtc.android.lib

/**
 * The reason behind a quality limitation.
 */
enum class QualityLimitationType {
    /** The sender was limited by its own CPU capacity. */
    CPU,

    /** The sender was limited by the available send bandwidth. */
    BANDWIDTH,

    /** The sender was limited by network congestion. */
    CONGESTION
}
