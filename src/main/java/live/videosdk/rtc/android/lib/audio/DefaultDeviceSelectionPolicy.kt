package live.videosdk.rtc.android.lib.audio

/**
 * In order: the user's choice while it is available; else a connected headset, the one that
 * connected last first, then wired, then Bluetooth; else the fallback (the loudspeaker unless
 * [setDefaultFallback] chose otherwise), else whichever built-in output exists. With proximity on
 * and the phone at the ear, a loudspeaker result becomes the earpiece.
 */
class DefaultDeviceSelectionPolicy : DeviceSelectionPolicy {

    @Volatile
    private var defaultFallback: AudioDevice = AudioDevice.SPEAKER_PHONE

    /** The built-in output used when nothing else is chosen or connected. */
    fun setDefaultFallback(device: AudioDevice) {
        defaultFallback = device
    }

    override fun resolve(
        available: Set<AudioDevice>,
        userPreference: AudioDevice,
        proximityEnabled: Boolean,
        isNear: Boolean,
        lastConnectedExternal: AudioDevice?
    ): AudioDevice {
        val target = userPreference.takeIf { it != AudioDevice.NONE && it in available }
            ?: lastConnectedExternal?.takeIf { it in available }
            ?: AudioDevice.WIRED_HEADSET.takeIf { it in available }
            ?: AudioDevice.BLUETOOTH.takeIf { it in available }
            ?: defaultFallback.takeIf { it != AudioDevice.NONE && it in available }
            ?: AudioDevice.SPEAKER_PHONE.takeIf { it in available }
            ?: AudioDevice.EARPIECE.takeIf { it in available }
            ?: AudioDevice.NONE
        if (proximityEnabled && isNear && target == AudioDevice.SPEAKER_PHONE && AudioDevice.EARPIECE in available) {
            return AudioDevice.EARPIECE
        }
        return target
    }
}
