package live.videosdk.rtc.android.lib

/**
 * An accept/reject decision parsed from its wire form.
 */
enum class RelayDecision {
    /**
     * The wire values are lowercase words, not these names, and fromWire matches case-sensitively,
     * so "ACCEPTED" gives null.
     */
    ACCEPTED,
    REJECTED;

    companion object {
        /**
         * Parses a wire decision value. "accepted"/"allowed" map to
         * [ACCEPTED], "denied"/"rejected" to [REJECTED]. Returns null on a
         * null or unknown value.
         */
        fun fromWire(value: String?): RelayDecision? = when (value) {
            "accepted", "allowed" -> ACCEPTED
            "denied", "rejected" -> REJECTED
            else -> null
        }
    }
}
