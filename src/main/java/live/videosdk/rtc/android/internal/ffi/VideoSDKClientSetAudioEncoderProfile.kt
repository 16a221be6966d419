package live.videosdk.rtc.android.internal.ffi

import live.videosdk.rtc.android.internal.logging.SdkLog

// Audio encoder profile. Returns the native result, or -1 if the call threw.
internal fun setAudioEncoderProfile(profile: String): Int =
    try {
        VideoSDKBridge.nativeSetAudioEncoderProfile(profile)
    } catch (t: Throwable) {
        // Catching Throwable turns linkage errors into -1 as well, instead of propagating.
        SdkLog.e("Client", "setAudioEncoderProfile threw", t)
        -1
    }
