/*
 * Calls the native stop-consuming-mic bridge for peerId; the envelope is only error-checked, never
 * returned.
 */
package live.videosdk.rtc.android.internal.ffi

public fun participantStopConsumingMicStreamsRunFfi(peerId: String): Unit {
    val envelope = VideoSDKBridge.nativeParticipantStopConsumingMicStreams(peerId)
    VideoSDKErrorHydrator.throwIfError(envelope)
}
