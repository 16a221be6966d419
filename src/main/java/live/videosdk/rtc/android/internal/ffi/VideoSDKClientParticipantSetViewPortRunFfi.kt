/*
 * Forwards width and height unchecked, so zero or negative values reach the native call; the
 * envelope is then checked.
 */
package live.videosdk.rtc.android.internal.ffi

public fun participantSetViewPortRunFfi(
    peerId: String,
    width: Int,
    height: Int,
): Unit {
    val envelope = VideoSDKBridge.nativeParticipantSetViewPort(peerId, width, height)
    VideoSDKErrorHydrator.throwIfError(envelope)
}
