package live.videosdk.rtc.android.model

/**
 * HLS urls.
 */
class HLSUrl(
    /**
     * HLS url
     */
    val playbackHlsUrl: String?,

    /**
     * HLS Livestream url
     */
    val livestreamUrl: String?
)
