package live.videosdk.rtc.android.internal.ffi

import live.videosdk.rtc.android.internal.logging.SdkLog

// Inform the engine of the viewer's render size for a peer. Returns the
// native result, or -1 if the call threw.
internal fun setViewPort(peerId: String, width: Int, height: Int): Int =
    try {
        // Width and height go to native unchecked; zero or negative sizes are not filtered here.
        VideoSDKBridge.nativeParticipantSetViewPort(peerId, width, height)
    } catch (t: Throwable) {
        SdkLog.e("Client", "setViewPort threw", t)
        -1
    }
