package live.videosdk.rtc.android.lib.tracing

/**
 * TELEMETRY is the category InspectorEvent uses when none is given.
 */
internal enum class EventCategory {
    INTERNAL,
    DEBUG,
    REALTIME,
    TELEMETRY,
    WARN,
    ERROR,
    BACKEND_ERROR
}
