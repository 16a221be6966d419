/*
 * Device description for a camera, fixing kind to video and carrying an optional facing mode.
 */
package live.videosdk.rtc.android.mediaDevice

class CameraDeviceInfo constructor(label: String, deviceId: String, facingMode: FacingMode?) :
    DeviceInfo(label, Kind.video, deviceId, facingMode)
