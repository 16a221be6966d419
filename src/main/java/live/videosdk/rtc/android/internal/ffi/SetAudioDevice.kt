package live.videosdk.rtc.android.internal.ffi

import live.videosdk.rtc.android.internal.logging.SdkLog

/** Set the mic input device. Returns the native return code, or -1 if the native call threw. */
internal suspend fun setAudioDevice(deviceId: String): Int {
    SdkLog.i("Client", "setAudioDevice(deviceId=$deviceId)")
    // A throw from native is logged and reported as -1, so callers only see codes.
    return runCatching {
        VideoSDKBridge.nativeSetAudioDevice(deviceId)
    }.getOrElse {
        SdkLog.e("Client", "setAudioDevice threw", it)
        -1
    }
}
