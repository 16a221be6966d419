package live.videosdk.rtc.android.internal.ffi

/** Read one realtime-store value; a null result is checked for a recorded native error. */
suspend fun realtimeStoreGet(key: String): String? {
    val json = VideoSDKBridge.nativeRealtimeStoreGet(key)
    // Only a null result is checked, and a non-null string is returned unchecked.
    if (json == null) VideoSDKErrorHydrator.throwIfRecorded()
    return json
}
