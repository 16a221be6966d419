package live.videosdk.rtc.android.internal.ffi

import live.videosdk.rtc.android.internal.logging.SdkLog

// Per-peer screen-share quality preset. Returns the native result, or -1 if
// the call threw.
internal fun setScreenShareQuality(peerId: String, quality: String): Int =
    try {
        VideoSDKBridge.nativeParticipantSetScreenShareQuality(peerId, quality)
    } catch (t: Throwable) {
        // Failures are logged and flattened to -1; the thrown error never reaches the caller.
        SdkLog.e("Client", "setScreenShareQuality threw", t)
        -1
    }
