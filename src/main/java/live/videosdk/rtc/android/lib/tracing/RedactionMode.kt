package live.videosdk.rtc.android.lib.tracing

/** How a sensitive attribute value is redacted. */
enum class RedactionMode {
    FULL,
    PARTIAL,
    /**
     * AUTO is RedactionConfig's default, and its behaviour depends on autoThreshold there.
     */
    AUTO,
}
