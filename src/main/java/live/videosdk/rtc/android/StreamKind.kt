package live.videosdk.rtc.android

/** Stream categories, each with its wire value. */
enum class StreamKind(internal val value: String) {
    /** Audio stream. */
    AUDIO("audio"),

    /** Video stream. */
    VIDEO("video"),

    /** Screen-share stream. */
    SHARE("share");

    /**
     * Matching is exact and case-sensitive: "Audio" or null gives null.
     */
    companion object {
        /** The kind whose wire value equals [value], or null. */
        fun fromWire(value: String?): StreamKind? = entries.firstOrNull { it.value == value }
    }
}
