package live.videosdk.rtc.android.internal.ffi

import live.videosdk.rtc.android.internal.logging.SdkLog

// Set the native log level. A non-zero native result is reported as a failure.
internal fun setLogLevel(level: String): Result<Unit> {
    SdkLog.i("Client", "setLogLevel($level)")
    return runCatching {
        val r = VideoSDKBridge.nativeSetLogLevel(level)
        // error() throws inside runCatching, so a non-zero code also becomes a Result failure.
        if (r != 0) error("nativeSetLogLevel returned $r")
    }.onFailure { SdkLog.e("Client", "setLogLevel failed", it) }
}
