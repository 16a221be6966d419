/*
 * Immutable record of one span's id, name, start time and optional parent, where only nativeHandle
 * can change.
 */
package live.videosdk.rtc.android.lib.tracing

data class SpanScope(
    val id: String,
    val name: String,
    val startTime: Long,
    val parentId: String?,
    val category: EventCategory = EventCategory.DEBUG,
    val targetMask: Int = 0,
    val dashboardLog: Boolean = false,
) {
    internal var nativeHandle: Long = 0L
}
