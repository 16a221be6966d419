package live.videosdk.rtc.android.internal.ffi

import live.videosdk.rtc.android.internal.logging.SdkLog

/** Switch to a specific camera by [deviceId] if a camera switch is allowed. See `VideoSDKClient.switchCameraToDevice`. */
internal suspend fun VideoSDKClient.switchCameraToDeviceBody(deviceId: String) {
    SdkLog.d("Client", "switchCameraToDevice(deviceId=$deviceId)")
    if (!cameraSwitchAllowed("switchCameraToDevice")) return
    beginCameraSwitch()
    try {
        // A null cameraCapture skips the switch, but the flag below is still cleared.
        cameraCapture?.switchToDevice(deviceId)
    } catch (cause: Throwable) {
        SdkLog.e("Client", "switchCameraToDevice failed", cause)
        cameraSwitchFailed(cause)
    } finally {
        // This runs on success, failure and cancellation, so the flag never stays set afterwards.
        cameraSwitchInFlight.set(false)
    }
}
