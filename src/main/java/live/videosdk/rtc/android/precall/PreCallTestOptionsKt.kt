@file:JvmName("PreCallTestOptionsKt")

package live.videosdk.rtc.android.precall

import live.videosdk.rtc.android.lib.NoiseConfig

import org.json.JSONException
import org.json.JSONObject

/**
 * Only toggles that are set are written. A config with every toggle null produces an empty object.
 */
@Throws(JSONException::class)
internal fun noiseConfigJson(config: NoiseConfig): JSONObject = JSONObject().apply {
    config.noiseSuppression?.let { put("noiseSuppression", it) }
    config.echoCancellation?.let { put("echoCancellation", it) }
    config.autoGainControl?.let { put("autoGainControl", it) }
}
