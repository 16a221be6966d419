/*
 * Maps wire strings onto the two transcription kinds.
 */
package live.videosdk.rtc.android.lib.transcription

enum class TranscriptionType {
    REALTIME,
    FULL_SENTENCE;

    companion object {
        /**
         * Matching is exact and case-sensitive: "realtime" gives REALTIME, while "Realtime" gives
         * null.
         */
        fun fromWire(value: String): TranscriptionType? = when (value) {
            "realtime" -> REALTIME
            "fullSentence" -> FULL_SENTENCE
            else -> null
        }
    }
}
