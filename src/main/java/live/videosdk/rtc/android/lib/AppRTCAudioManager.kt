package live.videosdk.rtc.android.lib

import live.videosdk.rtc.android.lib.audio.AudioDevice as CoreAudioDevice

/**
 * Holds the public [AudioDevice] enum; this class itself performs no audio routing and has no
 * methods. [AudioDevice.toInternal] maps each value to the internal audio device of the same
 * name.
 */
class AppRTCAudioManager {
  enum class AudioDevice {
    SPEAKER_PHONE,
    WIRED_HEADSET,
    EARPIECE,
    BLUETOOTH,
    NONE;

    /**
     * valueOf throws IllegalArgumentException unless the internal enum has a constant with the
     * same name, so the two must stay in step.
     */
    internal fun toInternal(): CoreAudioDevice = CoreAudioDevice.valueOf(name)
  }
}
