package live.videosdk.rtc.android.precall

import java.util.Locale

import live.videosdk.rtc.android.CustomCameraTrackConfig
import live.videosdk.rtc.android.EncodingLayer
import live.videosdk.rtc.android.lib.BitrateMode
import live.videosdk.rtc.android.mediaDevice.FacingMode

import org.json.JSONException
import org.json.JSONObject

/**
 * Camera test options.
 *
 * @property cameraId Camera device id.
 * @property encoderConfig Camera encoder config.
 * @property facingMode Camera facing mode.
 * @property multiStream Allow multiple streams.
 * @property bitrateMode Bitrate mode.
 * @property maxLayer Max encoding layer.
 */
class PreCallVideoConfig(
    val cameraId: String? = null,
    val encoderConfig: CustomCameraTrackConfig? = null,
    val facingMode: FacingMode? = null,
    val multiStream: Boolean? = null,
    val bitrateMode: BitrateMode? = null,
    val maxLayer: EncodingLayer? = null,
) {
    @Throws(JSONException::class)
    internal fun toJson(): JSONObject = JSONObject().apply {
        cameraId?.let { put("cameraId", it) }
        encoderConfig?.let { put("encoderConfig", it.value) }
        // Only back maps to environment. Every other facing mode is sent as user.
        facingMode?.let { put("facingMode", if (it == FacingMode.back) "environment" else "user") }
        multiStream?.let { put("multiStream", it) }
        bitrateMode?.let { put("bitrateMode", it.name.lowercase(Locale.ROOT)) }
        // The layer's count is sent, not its name.
        maxLayer?.let { put("maxLayer", it.count) }
    }
}
