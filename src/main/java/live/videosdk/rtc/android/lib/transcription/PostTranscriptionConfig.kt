/*
 * Holds post-transcription settings and builds their JSON form, nesting SummaryConfig's own JSON
 * under "summary".
 */
package live.videosdk.rtc.android.lib.transcription

import live.videosdk.rtc.android.internal.logging.SdkLog
import org.json.JSONException
import org.json.JSONObject

class PostTranscriptionConfig(
    private val enabled: Boolean,
    private val summary: SummaryConfig? = null,
    private val modelId: String? = null,
) {
    /**
     * A null summary or modelId leaves its key out, since org.json's put removes a key given null;
     * a JSONException is logged and the partly filled object returned.
     */
    internal fun toJson(): JSONObject {
        val json = JSONObject()
        try {
            json.put("enabled", enabled)
            json.put("summary", summary?.toJson())
            json.put("modelId", modelId)
        } catch (e: JSONException) {
            SdkLog.e("PostTranscriptionConfig", "toJson failed", e)
        }
        return json
    }
}
