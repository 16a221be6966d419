/*
 * Same pattern for webcam streams: one bridge call, then an envelope check, with nothing from the
 * envelope returned.
 */
package live.videosdk.rtc.android.internal.ffi

public fun participantConsumeWebcamStreamsRunFfi(peerId: String): Unit {
    val envelope = VideoSDKBridge.nativeParticipantConsumeWebcamStreams(peerId)
    VideoSDKErrorHydrator.throwIfError(envelope)
}
