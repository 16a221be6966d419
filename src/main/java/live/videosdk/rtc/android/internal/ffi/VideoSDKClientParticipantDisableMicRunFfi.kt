/*
 * Native mic-disable call for peerId; its envelope goes straight to throwIfError.
 */
package live.videosdk.rtc.android.internal.ffi

public fun participantDisableMicRunFfi(peerId: String): Unit {
    val envelope = VideoSDKBridge.nativeParticipantDisableMic(peerId)
    VideoSDKErrorHydrator.throwIfError(envelope)
}
