package live.videosdk.rtc.android.internal.ffi

/** Asks the native room to refresh its connection. */
internal suspend fun refreshConnection(): Unit {
    val rc = VideoSDKBridge.nativeRoomRefreshConnection()
    // A failing native code becomes an exception; the caller gets no value back.
    VideoSDKErrorHydrator.throwIfError(rc)
    return
}
