package live.videosdk.rtc.android.internal.ffi

import live.videosdk.rtc.android.internal.logging.SdkLog

// Switch the active camera capture device. Returns the native result, or -1
// if the call threw.
internal fun setCameraDevice(deviceId: String, facing: String): Int {
    // Logged before the call so the request is recorded even if the bridge throws.
    SdkLog.i("Client", "setCameraDevice(deviceId=$deviceId, facing=$facing)")
    return try {
        VideoSDKBridge.nativeSetCameraDevice(deviceId, facing)
    } catch (t: Throwable) {
        SdkLog.e("Client", "setCameraDevice threw", t)
        -1
    }
}
