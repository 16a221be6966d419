package live.videosdk.rtc.android.internal.ffi

import live.videosdk.rtc.android.internal.logging.SdkLog

/** Write a realtime-store value; only the first 40 characters of [value] are logged. */
suspend fun realtimeStoreSet(key: String, value: String?) {
    // A null value prints as "null" because take is skipped; longer values are cut to 40
    // characters in the log.
    SdkLog.i("Client", "realtimeStoreSet($key, ${value?.take(40)})")
    // The full value is passed, and null is passed as null.
    val envelope = VideoSDKBridge.nativeRealtimeStoreSet(key, value)
    VideoSDKErrorHydrator.throwIfError(envelope)
}
