/*
 * Immutable record of one trace occurrence. parentId and depth place it in a nesting tree, and
 * durationMs, success and message stay null unless given.
 */
package live.videosdk.rtc.android.lib.tracing

/**
 * Structured inspection event.
 */
data class InspectorEvent(
    val id: String,
    val name: String,
    val parentId: String?,
    val timestamp: Long,
    val type: EventType,
    val durationMs: Long? = null,
    val success: Boolean? = null,
    val message: String? = null,
    val attributes: Map<String, String> = emptyMap(),
    val category: EventCategory = EventCategory.TELEMETRY,
    val component: String? = null,
    val depth: Int = 0, // Nesting level
    val slow: Boolean = false
) {
    /**
     * SPAN_STARTED and SPAN_ENDED bound a span, while EVENT and LOG are standalone records.
     */
    enum class EventType {
        SPAN_STARTED,
        SPAN_ENDED,
        EVENT,
        LOG
    }
}
