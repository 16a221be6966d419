/*
 * Device description for a microphone, fixing kind to audio and leaving facing mode null.
 */
package live.videosdk.rtc.android.mediaDevice

class MicrophoneDeviceInfo constructor(label: String, deviceId: String) :
    DeviceInfo(label, Kind.audio, deviceId, null)
