/*
 * Builds JSON error objects, either from a server notification or from the VideoSDKError catalog,
 * which supplies a name and message for each known code.
 */
package live.videosdk.rtc.android.lib

import org.json.JSONObject

object Errors {
  // Returns the string for [key], or null when it is missing, JSON null or empty.
  private fun JSONObject.optText(key: String): String? =
      if (!isNull(key)) optString(key).takeIf { it.isNotEmpty() } else null

  fun fromServerError(notification: JSONObject): JSONObject {
    // Fields come from the nested "data" object when present, otherwise from the notification
    // itself.
    val meta = notification.optJSONObject("data") ?: notification
    // A missing or non-numeric code reads as 0.
    val code = meta.optInt("code")
    val entry = VideoSDKError.fromCode(code)
    val name = meta.optText("name")
    val message = meta.optText("message")

    // Server-sent name and message take precedence over catalog text, and a key is omitted when
    // neither source has it.
    return JSONObject().apply {
      put("code", code)
      (name ?: entry?.name)?.let { put("name", it) }
      (message ?: entry?.message)?.let { put("message", it) }
    }
  }

  fun getErrorCodes(): JSONObject =
      JSONObject().apply { VideoSDKError.ALL.forEach { put(it.name, it.code) } }

  fun getErrors(errorCode: Int): JSONObject? = VideoSDKError.fromCode(errorCode)?.toJson()
}
