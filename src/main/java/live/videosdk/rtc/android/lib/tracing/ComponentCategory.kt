/*
 * Subsystem labels for grouping traced events, from media to agents.
 */
package live.videosdk.rtc.android.lib.tracing

enum class ComponentCategory {
    MEDIA,
    TRANSPORT,
    NETWORK,
    MEETING,
    PARTICIPANT,
    INTERNAL,
    INFO,
    AGENT
}
