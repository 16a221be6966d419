@file:JvmName("PreCallTestResultKt")

package live.videosdk.rtc.android.precall

import org.json.JSONObject

internal fun JSONObject.intOrNull(key: String): Int? =
    if (has(key) && !isNull(key)) optInt(key) else null

internal fun JSONObject.longOrNull(key: String): Long? =
    if (has(key) && !isNull(key)) optLong(key) else null

/**
 * Absent, JSON null and non-numeric values all give null, because optDouble reports unparseable
 * input as NaN.
 */
internal fun JSONObject.doubleOrNull(key: String): Double? {
    if (!has(key) || isNull(key)) {
        return null
    }
    val value = optDouble(key)
    return if (value.isNaN()) null else value
}
