/*
 * Passes peerId to the native webcam-enable call and returns nothing after the envelope check.
 */
package live.videosdk.rtc.android.internal.ffi

public fun participantEnableWebcamRunFfi(peerId: String): Unit {
    val envelope = VideoSDKBridge.nativeParticipantEnableWebcam(peerId)
    VideoSDKErrorHydrator.throwIfError(envelope)
}
