package live.videosdk.rtc.android.internal.ffi

/** Stop consuming a peer's webcam streams. */
suspend fun participantStopConsumingWebcamStreams(peerId: String) {
    val envelope = VideoSDKBridge.nativeParticipantStopConsumingWebcamStreams(peerId)
    // The envelope is only inspected and never returned, so callers receive Unit.
    VideoSDKErrorHydrator.throwIfError(envelope)
}
