/*
 * Read-only view of a whole precall result; the camera and microphone reports are passed in rather
 * than parsed, and the file also holds null-aware JSON readers shared by the metric views.
 */
package live.videosdk.rtc.android.precall

import org.json.JSONObject

/**
 * Result of a precall test.
 *
 * @property camera Camera media check result.
 * @property microphone Microphone media check result.
 */
class PreCallTestResult internal constructor(
    private val json: JSONObject,
    val camera: PreCallMediaReport?,
    val microphone: PreCallMediaReport?,
) {
    /**
     * A missing duration reads as 0, and a missing aborted flag reads as false.
     */
    val testDuration: Long get() = json.optLong("testDuration", 0L)
    val networkQuality: PreCallNetworkQuality? get() =
        json.optJSONObject("networkQuality")?.let(::PreCallNetworkQuality)
    val aborted: Boolean get() = json.optBoolean("aborted", false)
    override fun toString(): String = json.toString()
}

/**
 * Unlike optInt, an absent or JSON-null key gives null instead of 0; a present non-numeric value
 * still reads as 0.
 */
internal fun JSONObject.intOrNull(key: String): Int? =
    if (has(key) && !isNull(key)) optInt(key) else null

internal fun JSONObject.longOrNull(key: String): Long? =
    if (has(key) && !isNull(key)) optLong(key) else null

internal fun JSONObject.doubleOrNull(key: String): Double? {
    if (!has(key) || isNull(key)) {
        return null
    }
    // optDouble returns NaN for values it cannot convert, so {"x":"abc"} gives null.
    val value = optDouble(key)
    return if (value.isNaN()) null else value
}
