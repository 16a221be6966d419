package live.videosdk.rtc.android

/**
 * Kind of media track exposed by the SDK.
 *
 * @property value string identifier of the media type.
 */
public enum class MediaType(internal val value: String) {
    AUDIO("audio"),
    VIDEO("video"),
    SHARE("share"),
    SHARE_AUDIO("shareAudio");

    companion object {
        /**
         * Matching is exact and case-sensitive, so "shareaudio" or an unknown string gives null.
         */
        fun from(value: String): MediaType? = entries.firstOrNull { it.value == value }
    }
}
