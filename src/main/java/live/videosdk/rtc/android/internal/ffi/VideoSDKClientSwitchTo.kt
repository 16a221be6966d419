package live.videosdk.rtc.android.internal.ffi

/** Calls `nativeRoomSwitchTo` and hydrate errors. See `VideoSDKClient.switchTo`. */
internal suspend fun switchToFfi(roomId: String, token: String, mode: String) {
    // All three arguments go to native unchecked; nonzero return codes throw.
    VideoSDKErrorHydrator.runFfi { VideoSDKBridge.nativeRoomSwitchTo(roomId, token, mode) }
}
