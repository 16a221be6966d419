package live.videosdk.rtc.android.internal.audio

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import live.videosdk.rtc.android.internal.logging.SdkLog
import live.videosdk.rtc.android.lib.AppRTCAudioManager
import live.videosdk.rtc.android.mediaDevice.CameraDeviceInfo
import live.videosdk.rtc.android.mediaDevice.FacingMode
import live.videosdk.rtc.android.mediaDevice.MicrophoneDeviceInfo

/**
 * Maps Android's system audio-device types to the SDK's logical
 * [AppRTCAudioManager.AudioDevice] and surfaces the public
 * [MicrophoneDeviceInfo] / [CameraDeviceInfo] lists.
 */
internal object AudioDeviceEnumerator {

    /** Lists currently-available audio outputs, mapped to the SDK's
     *  logical [AppRTCAudioManager.AudioDevice] enum.
     *
     *  **Deduplicates by logical device.** Several system types (for
     *  example `TYPE_WIRED_HEADSET` and `TYPE_WIRED_HEADPHONES`) map to
     *  the same logical device; only the first one encountered is
     *  surfaced. */
    fun listAudioDevices(context: Context): List<MicrophoneDeviceInfo> {
        val am = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Keeps the first system device per logical device; insertion order keeps the output in
        // getDevices order.
        val seen = LinkedHashSet<AppRTCAudioManager.AudioDevice>()
        val out = LinkedHashSet<MicrophoneDeviceInfo>()
        // Also records types with no mapping, for the log only.
        val rawTypes = mutableListOf<Int>()
        am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).forEach { info ->
            rawTypes.add(info.type)
            // Unmapped types are skipped, so an empty list is possible if no output maps.
            val logical = mapSystemTypeToLogical(info.type) ?: return@forEach
            if (seen.add(logical)) {
                // Both id and label are the logical enum name (e.g. "WIRED_HEADSET").
                out.add(MicrophoneDeviceInfo(logical.name, logical.name))
            }
        }
        SdkLog.d(TAG, "listAudioDevices: count=${out.size} logical=${out.map { it.label }} rawTypes=$rawTypes")
        return out.toList()
    }

    /** Lists available cameras via Camera2. The lens facing, when it
     *  can be read, becomes a hint in the label. */
    fun listVideoDevices(context: Context): List<CameraDeviceInfo> {
        val cm = context.applicationContext.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // If the camera id list cannot be read, this yields an empty list instead of throwing.
        val ids = runCatching { cm.cameraIdList }.getOrNull() ?: emptyArray()
        val out = mutableSetOf<CameraDeviceInfo>()
        for (id in ids) {
            // A camera whose characteristics cannot be read is still listed, with a plain label
            // and a null facing mode.
            val facing = runCatching { cm.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING) }.getOrNull()
            val (label, mode) = when (facing) {
                CameraCharacteristics.LENS_FACING_FRONT -> "Camera $id (Front Camera)" to FacingMode.front
                CameraCharacteristics.LENS_FACING_BACK -> "Camera $id (Back Camera)" to FacingMode.back
                else -> "Camera $id" to null
            }
            out.add(CameraDeviceInfo(label, id, mode))
        }
        SdkLog.d(TAG, "listVideoDevices: count=${out.size}")
        return out.toList()
    }

    /** Best-effort mapping; returns null for types with no logical device. */
    fun mapSystemTypeToLogical(type: Int): AppRTCAudioManager.AudioDevice? = when {
        type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> AppRTCAudioManager.AudioDevice.EARPIECE
        type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> AppRTCAudioManager.AudioDevice.SPEAKER_PHONE
        // USB and 3.5mm wired devices all map to WIRED_HEADSET.
        type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
            || type == AudioDeviceInfo.TYPE_WIRED_HEADSET
            || type == AudioDeviceInfo.TYPE_USB_HEADSET -> AppRTCAudioManager.AudioDevice.WIRED_HEADSET
        type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
            || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> AppRTCAudioManager.AudioDevice.BLUETOOTH
        // BLE headset / speaker are API 31+ device-type constants.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            (type == AudioDeviceInfo.TYPE_BLE_HEADSET || type == AudioDeviceInfo.TYPE_BLE_SPEAKER)
            -> AppRTCAudioManager.AudioDevice.BLUETOOTH
        else -> null
    }

    /**
     * Picks the best (highest-priority) device from a list — mic
     * auto-select path. Priority: WIRED_HEADSET > BLUETOOTH > EARPIECE
     * > SPEAKER_PHONE > last; null for an empty list (no output maps).
     */
    fun pickDefault(devices: List<MicrophoneDeviceInfo>): MicrophoneDeviceInfo? {
        // A deviceId that is not an enum name gets a null key. For duplicate keys the last device
        // wins.
        val byLogical = devices.associateBy { runCatching { AppRTCAudioManager.AudioDevice.valueOf(it.deviceId) }.getOrNull() }
        // Example: ids [SPEAKER_PHONE, EARPIECE] pick EARPIECE.
        return byLogical[AppRTCAudioManager.AudioDevice.WIRED_HEADSET]
            ?: byLogical[AppRTCAudioManager.AudioDevice.BLUETOOTH]
            ?: byLogical[AppRTCAudioManager.AudioDevice.EARPIECE]
            ?: byLogical[AppRTCAudioManager.AudioDevice.SPEAKER_PHONE]
            ?: devices.lastOrNull()
    }

    private const val TAG = "VideoSDK.AudioRoute"
}
