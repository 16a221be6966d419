/*
 * Passes the quality string as given, with no validation here, before the envelope check.
 */
package live.videosdk.rtc.android.internal.ffi

public fun participantSetQualityRunFfi(peerId: String, quality: String): Unit {
    val envelope = VideoSDKBridge.nativeParticipantSetQuality(peerId, quality)
    VideoSDKErrorHydrator.throwIfError(envelope)
}
