/*
 * Forwards peerId to the native mic-stream consume call, then passes the returned envelope to the
 * error check.
 */
package live.videosdk.rtc.android.internal.ffi

public fun participantConsumeMicStreamsRunFfi(peerId: String): Unit {
    val envelope = VideoSDKBridge.nativeParticipantConsumeMicStreams(peerId)
    VideoSDKErrorHydrator.throwIfError(envelope)
}
