package live.videosdk.rtc.android.internal.ffi

/** Calls `nativeRoomStopTranscription` and hydrate errors. See `VideoSDKClient.stopTranscription`. */
internal suspend fun stopTranscriptionFfi() {
    // Runs on the IO dispatcher; a nonzero return code throws VideoSDKException.
    VideoSDKErrorHydrator.runFfi { VideoSDKBridge.nativeRoomStopTranscription() }
}
