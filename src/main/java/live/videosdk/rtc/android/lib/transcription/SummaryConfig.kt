/*
 * Holds an on/off flag and optional prompt for summaries, serialized for embedding in both
 * transcription configs.
 */
package live.videosdk.rtc.android.lib.transcription

import live.videosdk.rtc.android.internal.logging.SdkLog
import org.json.JSONException
import org.json.JSONObject

class SummaryConfig(
    private val enabled: Boolean,
    private val prompt: String? = null,
) {
    /**
     * A null prompt omits the "prompt" key because org.json's put removes keys set to null; errors
     * are logged, never thrown.
     */
    internal fun toJson(): JSONObject {
        val json = JSONObject()
        try {
            json.put("enabled", enabled)
            json.put("prompt", prompt)
        } catch (e: JSONException) {
            SdkLog.e("SummaryConfig", "toJson failed", e)
        }
        return json
    }
}
