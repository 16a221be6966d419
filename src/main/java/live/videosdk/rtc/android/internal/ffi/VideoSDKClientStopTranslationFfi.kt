package live.videosdk.rtc.android.internal.ffi

/** Calls `nativeRoomStopTranslation` and hydrate errors. See `VideoSDKClient.stopTranslation`. */
internal suspend fun stopTranslationFfi() {
    // Blocking native call moves to IO; a nonzero code throws a typed exception.
    VideoSDKErrorHydrator.runFfi { VideoSDKBridge.nativeRoomStopTranslation() }
}
