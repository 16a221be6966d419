package live.videosdk.rtc.android.lib.audio

/**
 * Enumerates the available audio output devices.
 */
enum class AudioDevice {
    /** The device's earpiece speaker next to the user's ear. */
    EARPIECE,

    /** The device's loudspeaker. */
    SPEAKER_PHONE,

    /** A wired headset. */
    WIRED_HEADSET,

    /** A Bluetooth audio device. */
    BLUETOOTH,

    /** No audio device selected or available. */
    NONE;
}
