/*
 * Theme choice with no separate string value, unlike the mode and quality enums.
 */
package live.videosdk.rtc.android.model

enum class ConfigTheme {
    DEFAULT, LIGHT, DARK
}
