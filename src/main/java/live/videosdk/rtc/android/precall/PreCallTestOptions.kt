package live.videosdk.rtc.android.precall

import live.videosdk.rtc.android.CustomStreamTrack
import live.videosdk.rtc.android.lib.NoiseConfig

import org.json.JSONException
import org.json.JSONObject

/**
 * Options for running a precall test.
 *
 * @property token VideoSDK token.
 * @property samplingDuration Sampling duration.
 * @property audioOnly `true` when video is not needed.
 * @property videoTrack Custom video track to include in the test.
 * @property audioTrack Custom audio track to include in the test.
 * @property videoConfig Camera test options.
 * @property audioConfig Microphone test options.
 */
class PreCallTestOptions(

    val token: String,
    val samplingDuration: Int? = null,
    val audioOnly: Boolean = false,
    val videoTrack: CustomStreamTrack? = null,
    val audioTrack: CustomStreamTrack? = null,
    val videoConfig: PreCallVideoConfig? = null,
    val audioConfig: PreCallAudioConfig? = null,
)

/**
 * Only toggles that are set are written. A config with every toggle null produces an empty object.
 */
@Throws(JSONException::class)
internal fun noiseConfigJson(config: NoiseConfig): JSONObject = JSONObject().apply {
    config.noiseSuppression?.let { put("noiseSuppression", it) }
    config.echoCancellation?.let { put("echoCancellation", it) }
    config.autoGainControl?.let { put("autoGainControl", it) }
}
