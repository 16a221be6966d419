/*
 * Severity and channel labels. InspectorEvent defaults to TELEMETRY.
 */
package live.videosdk.rtc.android.lib.tracing

enum class EventCategory {
    INTERNAL,
    DEBUG,
    REALTIME,
    TELEMETRY,
    WARN,
    ERROR,
    BACKEND_ERROR
}
