/*
 * Output orientation, each constant holding its lowercase string form as an internal value.
 */
package live.videosdk.rtc.android.model

enum class ConfigOrientation(internal val value: String) {
    LANDSCAPE("landscape"), PORTRAIT("portrait")
}
