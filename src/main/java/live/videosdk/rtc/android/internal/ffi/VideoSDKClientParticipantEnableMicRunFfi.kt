/*
 * Mic-enable counterpart: one native call, one envelope check, no return value.
 */
package live.videosdk.rtc.android.internal.ffi

public fun participantEnableMicRunFfi(peerId: String): Unit {
    val envelope = VideoSDKBridge.nativeParticipantEnableMic(peerId)
    VideoSDKErrorHydrator.throwIfError(envelope)
}
