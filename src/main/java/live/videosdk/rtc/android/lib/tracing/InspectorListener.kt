package live.videosdk.rtc.android.lib.tracing

/**
 * Listener for real-time inspection events.
 */
interface InspectorListener {
    /**
     * Called whenever a new event is recorded with structured metadata.
     */
    fun onNewEvent(event: InspectorEvent)
}
