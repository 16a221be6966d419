/*
 * Forwards SDK logging, trace events and span lifecycle calls to the native tracer through
 * VideoSDKBridge. Attribute maps become JSON strings, enums cross as ordinals, a missing component
 * becomes -1 and a missing parent becomes handle 0L. A span starts natively, and the returned
 * handle is wrapped in a SpanScope that the end calls hand back to native. Inspector outputs are
 * kept in a copy-on-write list: registering the first output installs the native listener and
 * enables the inspector, and removing the last output undoes both. The log level and redaction
 * config are cached in volatile fields as well as pushed to native.
 */
package live.videosdk.rtc.android.lib.tracing

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

import live.videosdk.rtc.android.internal.ffi.VideoSDKBridge
import live.videosdk.rtc.android.internal.logging.SdkLog

import org.json.JSONObject

/**
 * Tracer for the SDK, backed by the native tracer.
 */
object SdkTracer {

    // ---- Inspector outputs that receive native inspector events ----
    private val inspectorOutputs = CopyOnWriteArrayList<InspectorOutput>()

    // Values last pushed to SdkLog and the native tracer.
    @Volatile internal var logLevel: LogLevel = LogLevel.INFO
        /**
         * Written only through setLogLevel, so the cached value matches what SdkLog and the native
         * tracer were given.
         */
        private set

    /**
     * Cached copy of the last config sent to native; written only through setRedactionConfig.
     */
    @Volatile internal var redactionConfig: RedactionConfig = RedactionConfig()
        private set

    // ---- Private Helpers ----

    private fun attributesToJson(attributes: Map<String, Any?>?): String =
        if (attributes.isNullOrEmpty()) "" else JSONObject(attributes).toString()

    /**
     * Dispatches one inspector JSON event to all inspector outputs. Wired as the native inspector
     * listener (via [VideoSDKBridge.inspectorEventListener]) only while at least one output is
     * registered (see [registerOutput]/[unregisterOutput]).
     */
    private fun dispatchInspectorEvent(json: String) {
        // Iteration runs over a snapshot of the copy-on-write list, so an output registered or
        // removed during dispatch does not disturb this loop.
        inspectorOutputs.forEach { it.onCoreEvent(json) }
    }

    /**
     * Calls a native level-log function; a failure is only logged as a warning.
     */
    private fun nativeLevel(
        jni: (String, Int, String) -> Unit,
        message: String,
        component: ComponentCategory?,
        attributes: Map<String, Any?>?,
    ) {
        // A null component becomes -1 and a null or empty attribute map becomes an empty string.
        // Any native failure is caught and only logged as a warning, so level logging never throws
        // into the caller.
        runCatching { jni(message, component?.ordinal ?: -1, attributesToJson(attributes)) }
            .onFailure { SdkLog.w(TAG, "nativeLevel($message) failed: ${it.message}") }
    }

    /**
     * The field, SdkLog and native are updated in that order, and native receives only the
     * ordinal. Reordering LogLevel entries therefore changes the value native sees.
     */
    internal fun setLogLevel(value: LogLevel) {
        logLevel = value
        SdkLog.level = value
        VideoSDKBridge.nativeTracerSetLogLevel(value.ordinal)
    }

    internal fun setRedactionConfig(value: RedactionConfig) {
        redactionConfig = value
        // The config crosses as four positional arguments, with the mode sent as its enum ordinal.
        VideoSDKBridge.nativeTracerSetRedactionConfig(
            value.mode.ordinal, value.visibleChars, value.mask, value.autoThreshold
        )
    }

    // ---------- LEVEL LOGS ----------
    internal fun info(
        message: String,
        component: ComponentCategory = ComponentCategory.INTERNAL,
        attributes: Map<String, Any?>? = null,
    ) = nativeLevel(VideoSDKBridge::nativeTracerInfo, message, component, attributes)

    internal fun debug(
        message: String,
        component: ComponentCategory = ComponentCategory.INTERNAL,
        attributes: Map<String, Any?>? = null,
        parentScope: SpanScope? = null
    ) {
        // Without a scope this is a plain level log. With a scope it becomes a DEBUG event
        // attached to that span through traceEvent, which does not catch native failures the way
        // nativeLevel does.
        if (parentScope == null) {
            nativeLevel(VideoSDKBridge::nativeTracerDebug, message, component, attributes)
        } else {
            traceEvent(message, attributes, parentScope, component, EventCategory.DEBUG)
        }
    }

    internal fun warn(
        message: String,
        component: ComponentCategory = ComponentCategory.INTERNAL,
        attributes: Map<String, Any?>? = null,
    ) = nativeLevel(VideoSDKBridge::nativeTracerWarn, message, component, attributes)

    internal fun error(
        message: String,
        component: ComponentCategory = ComponentCategory.INTERNAL,
        attributes: Map<String, Any?>? = null,
    ) = nativeLevel(VideoSDKBridge::nativeTracerError, message, component, attributes)

    internal fun `internal`(
        message: String,
        component: ComponentCategory = ComponentCategory.INTERNAL,
        attributes: Map<String, Any?>? = null,
    ) = nativeLevel(VideoSDKBridge::nativeTracerInternalLog, message, component, attributes)

    internal fun backendError(
        message: String,
        component: ComponentCategory = ComponentCategory.INTERNAL,
        attributes: Map<String, Any?>? = null,
    ) = nativeLevel(VideoSDKBridge::nativeTracerBackendError, message, component, attributes)

    // ---------- EVENTS ----------
    internal fun traceEvent(
        name: String,
        attributes: Map<String, Any?>? = null,
        parentScope: SpanScope? = null,
        component: ComponentCategory? = null,
        category: EventCategory = EventCategory.DEBUG,
        dashboardLog: Boolean = false,
    ) {
        // 0L marks an event with no parent span.
        val parentHandle = parentScope?.nativeHandle ?: 0L
        VideoSDKBridge.nativeTracerEvent(name, component?.ordinal ?: -1, category.ordinal,
            attributesToJson(attributes), parentHandle, dashboardLog)
    }

    /**
     * Relies on every traceEvent default: no parent, component -1, DEBUG category and no dashboard
     * log.
     */
    fun mark(name: String, attributes: Map<String, Any?>? = null) {
        traceEvent(name, attributes)
    }

    // ---------- SENSITIVE KEYS (delegated to native redaction) ----------
    internal fun addSensitiveKeys(vararg keys: String) {
        // An empty call skips native entirely. Otherwise the keys are sent as one comma-joined
        // string, e.g. ("token", "pin") becomes "token,pin".
        if (keys.isEmpty()) return
        VideoSDKBridge.nativeTracerAddSensitiveKeys(keys.joinToString(","))
    }

    internal fun removeSensitiveKeys(vararg keys: String) {
        if (keys.isEmpty()) return
        // Uses the same comma-joined format as addSensitiveKeys.
        VideoSDKBridge.nativeTracerRemoveSensitiveKeys(keys.joinToString(","))
    }

    internal fun clearOutputs() = VideoSDKBridge.nativeTracerClearOutputs()

    internal fun clearSpanHistory() = VideoSDKBridge.nativeTracerClearSpanHistory()

    // ---------- SPAN LIFECYCLE ----------
    internal fun startSpan(
        spanName: String,
        attributes: Map<String, Any?>? = null,
        parent: SpanScope? = null,
        component: ComponentCategory? = ComponentCategory.MEETING,
        category: EventCategory = EventCategory.DEBUG,
        dashboardLog: Boolean = false,
    ): SpanScope {
        val parentHandle = parent?.nativeHandle ?: 0L
        // If the native call throws, the handle falls back to 0L. spanScopeFromHandle then builds
        // a scope from local values, and later end calls pass 0L back to native.
        val handle = runCatching {
            VideoSDKBridge.nativeTracerStartSpan(spanName, attributesToJson(attributes), parentHandle,
                component?.ordinal ?: -1, category.ordinal, dashboardLog)
        }.getOrElse { e ->
            SdkLog.e(TAG, "[INTERNAL] nativeTracerStartSpan failed: ${e.message}"); 0L
        }
        // The parent's id is recorded on the scope. The handle is stored after construction
        // because the SpanScope constructor does not take it.
        return spanScopeFromHandle(handle, spanName, parent?.id, category, dashboardLog = dashboardLog).also {
            it.nativeHandle = handle
        }
    }

    /**
     * Builds a [SpanScope] from a native span handle: id, name and start time are parsed from the
     * handle's span info JSON. Falls back to locally-generated values if the handle is invalid or the
     * JSON is unparseable.
     */
    @OptIn(ExperimentalUuidApi::class)
    internal fun spanScopeFromHandle(
        handle: Long,
        name: String,
        parentId: String?,
        category: EventCategory,
        targetMask: Int = 0,
        dashboardLog: Boolean = false,
    ): SpanScope {
        // A zero handle skips the native query, and a throwing query yields null rather than an
        // exception.
        val json = if (handle == 0L) null else runCatching { VideoSDKBridge.nativeTracerSpanInfo(handle) }.getOrNull()
        val info = json?.takeIf { it.isNotEmpty() }?.let {
            runCatching { JSONObject(it) }
                .onFailure { e -> SdkLog.w(TAG, "spanScopeFromHandle: parse failed: ${e.message}") }
                .getOrNull()
        }
        // optString returns "" and optLong returns 0 for missing keys, which triggers each
        // fallback. For example, {"id":"","name":"join","startTime":0} yields a random UUID, the
        // name "join" and the current wall-clock time.
        val id = info?.optString("id")?.takeIf { it.isNotEmpty() } ?: Uuid.random().toString()
        val spanName = info?.optString("name")?.takeIf { it.isNotEmpty() } ?: name
        val startTime = info?.optLong("startTime")?.takeIf { it != 0L } ?: System.currentTimeMillis()
        return SpanScope(id, spanName, startTime, parentId, category, targetMask, dashboardLog)
    }

    internal fun endSpan(
        spanScope: SpanScope?,
        success: Boolean = true,
        message: String = "SUCCESS",
        category: EventCategory? = null,
        dashboardLog: Boolean? = null,
        attributes: Map<String, Any?>? = null,
    ) {
        // A null scope makes the call a no-op.
        spanScope ?: return
        // Without an explicit dashboardLog the scope's own setting is used.
        VideoSDKBridge.nativeTracerEndSpan(spanScope.nativeHandle, category?.ordinal ?: -1,
            attributesToJson(attributes), success, message, dashboardLog ?: spanScope.dashboardLog)
    }

    internal fun endSpanWithError(
        spanScope: SpanScope?,
        errorMessage: String,
        attributes: Map<String, Any?>? = null,
    ) {
        spanScope ?: return
        // Unlike endSpan, no category or dashboard flag is passed; only the handle, the message
        // and the attributes reach native.
        VideoSDKBridge.nativeTracerEndSpanWithError(spanScope.nativeHandle, errorMessage, attributesToJson(attributes))
    }

    // ---------- ROUTING CONFIGURATION ----------

    internal fun to(vararg targets: OutputTarget): RoutedTracer =
        RoutedTracer(OutputTarget.mask(*targets))

    /**
     * Register an inspector output. The first registered output wires the native inspector listener
     * so inspector JSON events stream out via [InspectorOutput.onCoreEvent], and enables the native
     * inspector.
     */
    @Synchronized
    internal fun registerOutput(output: InspectorOutput) {
        // addIfAbsent turns a duplicate registration into a no-op. Because the method is
        // synchronized, the size check sees only this change, so the listener is wired at most
        // once per empty-to-nonempty transition.
        if (inspectorOutputs.addIfAbsent(output)) {
            if (inspectorOutputs.size == 1) {
                // The listener is installed before the inspector is enabled, so events emitted
                // right after enabling already have a receiver.
                VideoSDKBridge.inspectorEventListener = ::dispatchInspectorEvent
                VideoSDKBridge.nativeTracerEnableInspector()
            }
        }
    }

    /** Unregister an inspector output (inverse of [registerOutput]). */
    @Synchronized
    internal fun unregisterOutput(output: InspectorOutput) {
        // Only removing the last output tears down. The teardown runs in reverse of registration:
        // the inspector is disabled first, then the listener is cleared.
        if (inspectorOutputs.remove(output) && inspectorOutputs.isEmpty()) {
            VideoSDKBridge.nativeTracerDisableInspector()
            VideoSDKBridge.inspectorEventListener = null
        }
    }

    /**
     * Log tag used for the warnings and errors written through SdkLog.
     */
    private const val TAG = "Tracer"
}
