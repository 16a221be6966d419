/*
 * Holds nullable audio-processing switches; by default every switch is on except the high-pass
 * filter.
 */
package live.videosdk.rtc.android.lib

data class NoiseConfig(
    val noiseSuppression: Boolean? = true,
    val echoCancellation: Boolean? = true,
    val autoGainControl: Boolean? = true,
    val highPassFilter: Boolean? = false,
)
