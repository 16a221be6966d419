/*
 * Two-value resolution cap, hd or sd, carrying no data.
 */
package live.videosdk.rtc.android

public enum class MaxResolution {
    hd,
    sd;
}
