package live.videosdk.rtc.android.internal.ffi

import live.videosdk.rtc.android.internal.logging.SdkLog

/**
 * Stops observing the realtime store entry for [key].
 */
internal suspend fun realtimeStoreStopObserve(key: String): Unit {
    SdkLog.i("Client", "realtimeStoreStopObserve($key)")
    // The key is only forwarded here; the native side decides what a stop means.
    val rc = VideoSDKBridge.nativeRealtimeStoreStopObserve(key)
    VideoSDKErrorHydrator.throwIfError(rc)
    return
}
