/*
 * Logs at debug level, then returns the native engine's version string, read on the caller's
 * dispatcher.
 */
package live.videosdk.rtc.android.internal.ffi

import live.videosdk.rtc.android.internal.logging.SdkLog

/** Calls `nativeVersion`. See `VideoSDKClient.version`. */
internal suspend fun versionFfi(): String {
    SdkLog.d("Client", "version()")
    return VideoSDKBridge.nativeVersion()
}
