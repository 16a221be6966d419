/*
 * Gathers a webhook URL, summary settings and a caller-supplied model JSON object into one JSON
 * payload.
 */
package live.videosdk.rtc.android.lib.transcription

import live.videosdk.rtc.android.internal.logging.SdkLog
import org.json.JSONException
import org.json.JSONObject

class TranscriptionConfig(
    private val webhookURL: String? = null,
    private val summary: SummaryConfig? = null,
    private val modelConfig: JSONObject? = null,
) {
    /**
     * The property webhookURL goes out under key "webhookUrl"; any null field is dropped from the
     * output, and a JSONException is logged while the object built so far is returned.
     */
    internal fun toJson(): JSONObject {
        val json = JSONObject()
        try {
            json.put("webhookUrl", webhookURL)
            json.put("summary", summary?.toJson())
            json.put("modelConfig", modelConfig)
        } catch (e: JSONException) {
            SdkLog.e("TranscriptionConfig", "toJson failed", e)
        }
        return json
    }
}
