package live.videosdk.rtc.android

/** Simulcast quality levels, each with its wire value and spatial layer index. */
enum class VideoQuality(internal val value: String, internal val spatialLayer: Int) {
    /**
     * MEDIUM's wire value is "med", not "medium"; layers run 0 (low) to 2 (high).
     */
    HIGH("high", 2),  // top layer
    MEDIUM("med", 1), // middle layer
    LOW("low", 0);    // bottom layer
}
