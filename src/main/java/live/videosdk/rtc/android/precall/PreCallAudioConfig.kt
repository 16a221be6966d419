package live.videosdk.rtc.android.precall

import live.videosdk.rtc.android.CustomMicrophoneTrackConfig
import live.videosdk.rtc.android.lib.NoiseConfig

import org.json.JSONException
import org.json.JSONObject

/**
 * Microphone test options.
 *
 * @property microphoneId Microphone device id.
 * @property encoderConfig Microphone encoder config.
 * @property noiseConfig Microphone noise config.
 */
class PreCallAudioConfig(
    val microphoneId: String? = null,
    val encoderConfig: CustomMicrophoneTrackConfig? = null,
    val noiseConfig: NoiseConfig? = null,
) {
    /**
     * Only options that are set become keys. A null field adds nothing, so an all-null config
     * serializes to an empty object.
     */
    @Throws(JSONException::class)
    internal fun toJson(): JSONObject = JSONObject().apply {
        microphoneId?.let { put("microphoneId", it) }
        encoderConfig?.let { put("encoderConfig", it.value) }
        noiseConfig?.let { put("noiseConfig", noiseConfigJson(it)) }
    }
}
