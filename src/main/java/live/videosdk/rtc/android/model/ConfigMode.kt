/*
 * Stream content mode, each constant carrying an internal lowercase, hyphenated string value.
 */
package live.videosdk.rtc.android.model

enum class ConfigMode(internal val value: String) {
    VIDEO_AND_AUDIO("video-and-audio"), AUDIO("audio")
}
