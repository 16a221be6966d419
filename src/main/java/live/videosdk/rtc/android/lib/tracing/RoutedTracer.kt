package live.videosdk.rtc.android.lib.tracing

import live.videosdk.rtc.android.internal.ffi.VideoSDKBridge
import org.json.JSONObject

/**
 * An output-targeted tracer onto the native tracing pipeline.
 *
 * Every emission is tagged with this tracer's `mask`, a combination of [OutputTarget] bits.
 */
class RoutedTracer internal constructor(private val mask: Int) {

    /** Routes an emission through [jni] with this tracer's mask. */
    private fun emit(jni: NativeTracer, msg: String, component: ComponentCategory?, attrs: Map<String, Any?>?, dashboardLog: Boolean) =
        jni.send(mask, msg, component?.ordinal ?: -1, json(attrs), dashboardLog)

    /** Emits an error with this tracer's mask. */
    fun error(msg: String, component: ComponentCategory? = null, attrs: Map<String, Any?>? = null, dashboardLog: Boolean = false) =
        VideoSDKBridge.nativeTracerErrorTo(mask, msg, component?.ordinal ?: -1, json(attrs), dashboardLog)

    /** Emits a warning with this tracer's mask. */
    fun warn(msg: String, component: ComponentCategory? = null, attrs: Map<String, Any?>? = null, dashboardLog: Boolean = false) =
        VideoSDKBridge.nativeTracerWarnTo(mask, msg, component?.ordinal ?: -1, json(attrs), dashboardLog)

    /** Emits an info message with this tracer's mask. */
    fun info(msg: String, component: ComponentCategory? = null, attrs: Map<String, Any?>? = null, dashboardLog: Boolean = false) =
        VideoSDKBridge.nativeTracerInfoTo(mask, msg, component?.ordinal ?: -1, json(attrs), dashboardLog)

    /** Emits a debug message with this tracer's mask. */
    fun debug(msg: String, component: ComponentCategory? = null, attrs: Map<String, Any?>? = null, dashboardLog: Boolean = false) =
        VideoSDKBridge.nativeTracerDebugTo(mask, msg, component?.ordinal ?: -1, json(attrs), dashboardLog)

    /** Emits a backend error with this tracer's mask. */
    fun backendError(msg: String, component: ComponentCategory? = null, attrs: Map<String, Any?>? = null, dashboardLog: Boolean = false) =
        VideoSDKBridge.nativeTracerBackendErrorTo(mask, msg, component?.ordinal ?: -1, json(attrs), dashboardLog)

    /** Emits an internal log with this tracer's mask. */
    fun internal(msg: String, component: ComponentCategory? = null, attrs: Map<String, Any?>? = null, dashboardLog: Boolean = false) =
        VideoSDKBridge.nativeTracerInternalLogTo(mask, msg, component?.ordinal ?: -1, json(attrs), dashboardLog)

    /** Emits a named event in [category] with this tracer's mask. */
    fun event(name: String, attrs: Map<String, Any?>? = null, component: ComponentCategory? = null, category: EventCategory = EventCategory.DEBUG, dashboardLog: Boolean = false) =
        VideoSDKBridge.nativeTracerEventTo(mask, name, component?.ordinal ?: -1, category.ordinal, json(attrs), dashboardLog)

    /** Starts a span with this tracer's mask. */
    fun startSpan(name: String, attrs: Map<String, Any?>? = null, parent: SpanScope? = null, component: ComponentCategory? = null, category: EventCategory = EventCategory.DEBUG): SpanScope {
        // A parent handle of 0L means no parent, and a component of -1 means none. Component and
        // category go across as ordinals, so reordering either enum changes what native receives.
        val h = VideoSDKBridge.nativeTracerStartSpanTo(
            mask,
            name,
            json(attrs),
            parent?.nativeHandle ?: 0L,
            component?.ordinal ?: -1,
            category.ordinal,
        )
        // The scope keeps this tracer's mask, so work done through it is routed to the same
        // targets as the span start.
        return SdkTracer.spanScopeFromHandle(h, name, parent?.id, category, targetMask = mask).also {
            it.nativeHandle = h
        }
    }

    /**
     * Null and empty maps are both sent as an empty string, not "{}". Any other map is serialized
     * as one JSON object, for example mapOf("k" to 1) gives {"k":1}.
     */
    private fun json(attrs: Map<String, Any?>?): String = if (attrs.isNullOrEmpty()) "" else JSONObject(attrs).toString()
}

/** One native tracer entry point that takes this tracer's routing mask. */
internal fun interface NativeTracer {
    fun send(mask: Int, msg: String, component: Int, attrs: String, dashboardLog: Boolean)
}
