/*
 * Which way a camera faces; microphone descriptions always pass null instead.
 */
package live.videosdk.rtc.android.mediaDevice

enum class FacingMode {
    front, back
}
