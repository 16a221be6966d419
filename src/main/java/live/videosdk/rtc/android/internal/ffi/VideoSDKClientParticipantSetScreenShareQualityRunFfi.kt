/*
 * Screen-share quality variant: both strings go to native code untouched, then the envelope is
 * checked.
 */
package live.videosdk.rtc.android.internal.ffi

public fun participantSetScreenShareQualityRunFfi(peerId: String, quality: String): Unit {
    val envelope = VideoSDKBridge.nativeParticipantSetScreenShareQuality(peerId, quality)
    VideoSDKErrorHydrator.throwIfError(envelope)
}
