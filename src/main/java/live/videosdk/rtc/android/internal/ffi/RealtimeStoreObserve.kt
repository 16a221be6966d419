/*
 * Logs the key, asks the native bridge to observe it, then hands the returned envelope to the
 * error check.
 */
package live.videosdk.rtc.android.internal.ffi

import live.videosdk.rtc.android.internal.logging.SdkLog

/** Observe a realtime-store key. */
suspend fun realtimeStoreObserve(key: String) {
    SdkLog.i("Client", "realtimeStoreObserve($key)")
    val envelope = VideoSDKBridge.nativeRealtimeStoreObserve(key)
    VideoSDKErrorHydrator.throwIfError(envelope)
}
