/*
 * Maps wire strings onto the two translation kinds.
 */
package live.videosdk.rtc.android.lib.translation

enum class TranslationType {
    PARTIAL,
    FULL;

    companion object {
        /**
         * Unlike TranscriptionType.fromWire this accepts null, which, like any unmatched string,
         * yields null.
         */
        fun fromWire(value: String?): TranslationType? = when (value) {
            "partial" -> PARTIAL
            "full" -> FULL
            else -> null
        }
    }
}
