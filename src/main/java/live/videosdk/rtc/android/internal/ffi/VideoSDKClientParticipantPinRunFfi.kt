/*
 * Sends peerId and kind unchanged to the native pin call, then checks the envelope.
 */
package live.videosdk.rtc.android.internal.ffi

public fun participantPinRunFfi(peerId: String, kind: String): Unit {
    val envelope = VideoSDKBridge.nativeParticipantPin(peerId, kind)
    VideoSDKErrorHydrator.throwIfError(envelope)
}
