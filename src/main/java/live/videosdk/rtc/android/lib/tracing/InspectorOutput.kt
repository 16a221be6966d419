package live.videosdk.rtc.android.lib.tracing

import live.videosdk.rtc.android.internal.ffi.VideoSDKBridge
import org.json.JSONArray
import org.json.JSONObject

/**
 * Output target that exposes the native tracing inspector buffer and notifies a listener.
 *
 * Usage:
 * ```kotlin
 * val inspector = InspectorOutput()
 *
 * // Listen for events
 * inspector.setListener(object : InspectorListener {
 *     override fun onNewEvent(event: InspectorEvent) {
 *         // Handle event
 *     }
 * })
 *
 * // Retrieve stored events
 * val events = inspector.getEvents()
 * ```
 */
class InspectorOutput(
    /** Maximum number of events to keep in buffer. Default: 500 */
    initialBufferSize: Int = 500,
    /** Categories of events to subscribe to. Default: [DEFAULT_CATEGORIES] */
    val subscribedCategories: Set<EventCategory> = DEFAULT_CATEGORIES,
    /** Whether sensitive data can be accessed. Default: true */
    val canAccessSensitiveData: Boolean = true,
) {

    companion object {
        /** Default event categories subscribed. */
        val DEFAULT_CATEGORIES: Set<EventCategory> = setOf(
            EventCategory.DEBUG,
            EventCategory.REALTIME,
            EventCategory.TELEMETRY,
            EventCategory.WARN,
            EventCategory.ERROR,
            EventCategory.BACKEND_ERROR,
        )

        /**
         * Build an [InspectorEvent] from a native event envelope. An out-of-range category
         * falls back to [EventCategory.TELEMETRY].
         */
        private fun fromJson(o: JSONObject): InspectorEvent {
            // Every attribute value is turned into a string with optString, so nested or numeric
            // values arrive as their text form.
            val attrs = mutableMapOf<String, String>()
            val a = o.optJSONObject("attrs")
            if (a != null) for (k in a.keys()) attrs[k] = a.optString(k)
            // Categories travel as ordinals, so reordering EventCategory changes how stored events
            // decode; an unknown ordinal becomes TELEMETRY.
            val cats = EventCategory.values()
            return InspectorEvent(
                id = o.optString("id"),
                name = o.optString("name"),
                parentId = if (o.isNull("parentId")) null else o.optString("parentId"),
                timestamp = o.optLong("timestampMs"),
                type = typeOf(o.optString("type")),
                durationMs = if (o.has("durationMs")) o.optLong("durationMs") else null,
                success = if (o.isNull("success") || !o.has("success")) null else o.optBoolean("success"),
                message = if (o.isNull("message")) null else o.optString("message"),
                attributes = attrs,
                category = o.optInt("category", EventCategory.TELEMETRY.ordinal)
                    .let { if (it in cats.indices) cats[it] else EventCategory.TELEMETRY },
                component = if (o.isNull("component")) null else o.optString("component"),
                depth = o.optInt("depth"),
                slow = o.optBoolean("slow"),
            )
        }

        /**
         * A missing or unrecognised type string becomes EVENT rather than failing the parse.
         */
        private fun typeOf(raw: String): InspectorEvent.EventType = when (raw) {
            "spanStarted" -> InspectorEvent.EventType.SPAN_STARTED
            "spanEnded" -> InspectorEvent.EventType.SPAN_ENDED
            else -> InspectorEvent.EventType.EVENT
        }

        /**
         * Malformed JSON yields null instead of throwing, so callers can drop bad envelopes
         * quietly.
         */
        internal fun parseEvent(json: String): InspectorEvent? = runCatching { fromJson(JSONObject(json)) }.getOrNull()
    }

    /** The current listener, or null if no listener is set */
    var listener: InspectorListener? = null

    /**
     * Only a non-default capacity is pushed, so 500 is assumed to match the native default. Any
     * Throwable from the bridge is swallowed, so construction never fails on a native error.
     */
    init {
        // Push the requested capacity down to the native ring.
        if (initialBufferSize != 500) try {
            VideoSDKBridge.nativeInspectorSetCapacity(initialBufferSize)
        } catch (_: Throwable) { }
    }

    /** The maximum number of events to keep in the buffer */
    var maxBufferSize: Int
        get() = try { VideoSDKBridge.nativeInspectorCapacity() } catch (_: Throwable) { 500 }
        set(value) { try { VideoSDKBridge.nativeInspectorSetCapacity(value) } catch (_: Throwable) { /* */ } }

    // Counts read from the native inspector (`{events,errors,warnings,slowOps,components:[…]}`).

    private fun counts(): JSONObject = try {
        // On any failure this falls back to an empty object, so every count reads 0 and the
        // component list is empty.
        JSONObject(VideoSDKBridge.nativeInspectorCountsJson())
    } catch (_: Throwable) { JSONObject() }

    /** Total number of events currently stored in the buffer. */
    val eventCount: Int get() = counts().optInt("events")

    /** Number of error events in the buffer. */
    val errorCount: Int get() = counts().optInt("errors")

    /** Number of warning events in the buffer. */
    val warningCount: Int get() = counts().optInt("warnings")

    /** Number of slow operations in the buffer. */
    val slowOpCount: Int get() = counts().optInt("slowOps")

    /** A snapshot of all events currently in the buffer. */
    fun getEvents(): List<InspectorEvent> = try {
        // A failed snapshot returns an empty list.
        val arr = JSONArray(VideoSDKBridge.nativeInspectorSnapshotJson())
        val out = ArrayList<InspectorEvent>()
        for (i in 0 until arr.length()) {
            // Entries that are not objects or fail to parse are skipped, so the list can be
            // shorter than eventCount.
            val env = arr.optJSONObject(i) ?: continue
            runCatching { fromJson(env) }.getOrNull()?.let(out::add)
        }
        out
    } catch (_: Throwable) { emptyList() }

    /** The set of distinct component names known to the inspector. */
    fun getComponents(): Set<String> {
        // Empty names are dropped, and toSet collapses duplicates.
        val arr = counts().optJSONArray("components") ?: return emptySet()
        val out = ArrayList<String>()
        for (i in 0 until arr.length()) {
            val s = arr.optString(i)
            if (s.isNotEmpty()) out.add(s)
        }
        return out.toSet()
    }

    /** Remove all stored events from the buffer. */
    fun clear() {
        try { VideoSDKBridge.nativeInspectorClear() } catch (_: Throwable) { /* ignored */ }
    }

    /** Forward a core event envelope to the configured listener. */
    internal fun onCoreEvent(json: String) {
        // The listener is read once, so clearing it mid-call cannot cause a null dereference. With
        // no listener, events are dropped here, not queued.
        val l = listener ?: return
        // Envelopes that fail to parse never reach the listener.
        parseEvent(json)?.let(l::onNewEvent)
    }
}
