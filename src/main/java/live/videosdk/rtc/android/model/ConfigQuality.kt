/*
 * Quality level whose internal value is a short lowercase string, such as med for MED.
 */
package live.videosdk.rtc.android.model

enum class ConfigQuality(internal val value: String) {
    HIGH("high"), MED("med"), LOW("low")
}
