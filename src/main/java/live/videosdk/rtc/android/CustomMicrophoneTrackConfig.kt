package live.videosdk.rtc.android

/**
 * Typed named audio-profile keys: the same names as [Config.getAudioProfiles]
 * (`speech_low_quality`, `speech_standard`, `music_standard`, `standard_stereo`, `high_quality`,
 * `high_quality_stereo`); [value] is the profile name.
 */
enum class CustomMicrophoneTrackConfig(internal val value: String) {
  /**
   * Each value equals a key of getAudioProfiles; renaming either side separates the two.
   */
  SPEECH_LOW_QUALITY("speech_low_quality"),
  SPEECH_STANDARD("speech_standard"),
  MUSIC_STANDARD("music_standard"),
  STANDARD_STEREO("standard_stereo"),
  HIGH_QUALITY("high_quality"),
  HIGH_QUALITY_STEREO("high_quality_stereo"),
}
