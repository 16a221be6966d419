package live.videosdk.rtc.android

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import org.json.JSONObject

/** A realtime-transcription segment. */
class TranscriptionSegment(
    val text: String,
    /** Timestamp in epoch milliseconds; see [Companion.epochMillis]. */
    val timestamp: Long,
) {

    companion object {
        /** ISO-8601 date-time with optional fractional seconds and zone. */
        private val ISO = Regex("""(\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2})(?:\.(\d+))?(Z|[+-]\d{2}:?\d{2})?""")

        /**
         * Reached only for strings that are not whole numbers; any mismatch or parse failure gives
         * 0.
         */
        private fun isoMillis(text: String): Long {
            val m = ISO.matchEntire(text.trim()) ?: return 0L
            val (base, fraction, zone) = m.destructured
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
                // A missing zone is taken as UTC; "+05:30" becomes "GMT+05:30".
                timeZone = TimeZone.getTimeZone(if (zone.isEmpty() || zone == "Z") "UTC" else "GMT$zone")
            }
            val baseMs = runCatching { sdf.parse(base)?.time }.getOrNull() ?: return 0L
            // The fractional part is truncated or padded to milliseconds.
            val ms = fraction.take(3).padEnd(3, '0').toLong()
            // Fraction "5" adds 500 ms; "123456" adds 123 ms.
            return baseMs + ms
        }

        /**
         * Epoch milliseconds from a number, a numeric string or an ISO-8601 string;
         * 0 when none applies.
         */
        internal fun epochMillis(value: Any?): Long = when (value) {
            is Number -> value.toLong()
            is String -> value.toLongOrNull() ?: isoMillis(value)
            else -> 0L
        }

        /**
         * A missing or unparseable timestamp gives 0.
         */
        fun fromJSON(data: JSONObject): TranscriptionSegment =
            TranscriptionSegment(text = data.optString("text"), timestamp = epochMillis(data.opt("timestamp")))
    }
}
