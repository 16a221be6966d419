/*
 * Calls the webcam-disable bridge for peerId and discards the envelope after checking it.
 */
package live.videosdk.rtc.android.internal.ffi

public fun participantDisableWebcamRunFfi(peerId: String): Unit {
    val envelope = VideoSDKBridge.nativeParticipantDisableWebcam(peerId)
    VideoSDKErrorHydrator.throwIfError(envelope)
}
