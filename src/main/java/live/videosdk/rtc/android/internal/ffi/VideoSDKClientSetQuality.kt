package live.videosdk.rtc.android.internal.ffi

import live.videosdk.rtc.android.internal.logging.SdkLog

// Per-peer quality preset. Returns the native result, or -1 if the call threw.
internal fun setQuality(peerId: String, quality: String): Int =
    try {
        VideoSDKBridge.nativeParticipantSetQuality(peerId, quality)
    } catch (t: Throwable) {
        // Any Throwable, including native linkage errors, becomes -1 instead of reaching the
        // caller.
        SdkLog.e("Client", "setQuality threw", t)
        -1
    }
