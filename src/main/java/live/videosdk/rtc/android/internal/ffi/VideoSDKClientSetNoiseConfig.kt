package live.videosdk.rtc.android.internal.ffi

import live.videosdk.rtc.android.internal.logging.SdkLog

// Noise-suppressor configuration, passed as JSON. Returns the native result,
// or -1 if the call threw.
internal fun setNoiseConfig(configJson: String): Int =
    try {
        // The JSON is passed through as-is; nothing here parses or validates it.
        VideoSDKBridge.nativeSetNoiseConfig(configJson)
    } catch (t: Throwable) {
        SdkLog.e("Client", "setNoiseConfig threw", t)
        -1
    }
