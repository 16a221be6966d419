/*
 * Native participant-removal call for peerId, followed by the shared envelope error check.
 */
package live.videosdk.rtc.android.internal.ffi

public fun participantRemoveRunFfi(peerId: String): Unit {
    val envelope = VideoSDKBridge.nativeParticipantRemove(peerId)
    VideoSDKErrorHydrator.throwIfError(envelope)
}
