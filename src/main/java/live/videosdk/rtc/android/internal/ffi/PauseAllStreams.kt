package live.videosdk.rtc.android.internal.ffi

/** Pause all streams of the given [kind]. */
suspend fun pauseAllStreams(kind: String) {
    // kind is forwarded unchecked, and nothing here restricts its values.
    val envelope = VideoSDKBridge.nativeRoomPauseAllStreams(kind)
    VideoSDKErrorHydrator.throwIfError(envelope)
}
