/*
 * Media category of a device: cameras use video, microphones use audio.
 */
package live.videosdk.rtc.android.mediaDevice

enum class Kind {
    audio, video
}
