package live.videosdk.rtc.android.internal.ffi

/**
 * Calls `nativeRoomStopWhiteboard` and hydrate errors. See `internal/ffi/VideoSDKClient.kt`.
 */
internal suspend fun stopWhiteboardFfi() {
    // Any nonzero native return code surfaces to the caller as VideoSDKException.
    VideoSDKErrorHydrator.runFfi { VideoSDKBridge.nativeRoomStopWhiteboard() }
}
