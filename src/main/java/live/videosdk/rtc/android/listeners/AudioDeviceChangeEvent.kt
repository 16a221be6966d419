/*
 * Callback giving the selected microphone, possibly null, plus the list of audio devices, whose
 * entries may be null.
 */
package live.videosdk.rtc.android.listeners

import live.videosdk.rtc.android.mediaDevice.MicrophoneDeviceInfo

interface AudioDeviceChangeEvent {
    fun onAudioDeviceChanged(
        selectedAudioDevice: MicrophoneDeviceInfo?,
        audioDevices: List<MicrophoneDeviceInfo?>
    )
}
