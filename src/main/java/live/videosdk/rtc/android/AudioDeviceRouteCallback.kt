/*
 * Forwards every OS audio-device addition or removal to VideoSDK.fireAudioDeviceChange, logging
 * the device count and types first; both callbacks fire the same refresh whichever devices
 * changed.
 */
package live.videosdk.rtc.android

import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import live.videosdk.rtc.android.internal.logging.SdkLog

/**
 * Re-emits [VideoSDK.fireAudioDeviceChange] whenever the OS audio-device list
 * changes.
 */
internal class AudioDeviceRouteCallback : AudioDeviceCallback() {

    override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) {
        // A null array logs as count 0 with null types, and the change is still fired.
        val n = addedDevices?.size ?: 0
        SdkLog.d("AudioRoute", "AudioDeviceCallback.onAdded count=$n types=${addedDevices?.map { it.type }}")
        VideoSDK.fireAudioDeviceChange()
    }

    override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) {
        val n = removedDevices?.size ?: 0
        SdkLog.d("AudioRoute", "AudioDeviceCallback.onRemoved count=$n types=${removedDevices?.map { it.type }}")
        VideoSDK.fireAudioDeviceChange()
    }
}
