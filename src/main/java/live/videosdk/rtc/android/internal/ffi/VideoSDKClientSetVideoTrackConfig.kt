package live.videosdk.rtc.android.internal.ffi

import live.videosdk.rtc.android.internal.logging.SdkLog

// Video-track configuration, passed as JSON. Returns the native result, or -1
// if the call threw.
internal fun setVideoTrackConfig(configJson: String): Int =
    try {
        VideoSDKBridge.nativeSetVideoTrackConfig(configJson)
    } catch (t: Throwable) {
        // Any Throwable is logged and turned into -1, so this call never throws.
        SdkLog.e("Client", "setVideoTrackConfig threw", t)
        -1
    }
