package live.videosdk.rtc.android.internal.ffi

/** Unpin a peer for the given [kind]. */
suspend fun participantUnpin(peerId: String, kind: String) {
    // kind is forwarded unchecked, with no validation in this file.
    val envelope = VideoSDKBridge.nativeParticipantUnpin(peerId, kind)
    VideoSDKErrorHydrator.throwIfError(envelope)
}
