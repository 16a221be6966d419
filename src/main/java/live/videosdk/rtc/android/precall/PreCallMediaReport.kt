/*
 * Read-only view of one camera or microphone check; the track comes from the caller rather than
 * from the JSON.
 */
package live.videosdk.rtc.android.precall

import live.videosdk.rtc.android.CustomStreamTrack
import live.videosdk.rtc.android.internal.ffi.VideoSDKEvent

import org.json.JSONObject

/**
 * Camera or microphone test result.
 *
 * @property track Provided media track.
 */
class PreCallMediaReport internal constructor(
    private val json: JSONObject,
    val track: CustomStreamTrack?,
) {
    /**
     * A missing status reads as false.
     */
    val status: Boolean get() = json.optBoolean("status", false)
    /**
     * A nested "error" object becomes a new PreCallTestException on each read; any other value
     * gives null.
     */
    val error: PreCallTestException? get() = json.optJSONObject("error")?.let { errorJson ->
        PreCallTestException.fromJson(errorJson)
    }
    val codec: String? get() = VideoSDKEvent.optStringOrNull(json, "codec")
    val captureResolution: String? get() = VideoSDKEvent.optStringOrNull(json, "captureResolution")
    /**
     * intOrNull gives null for an absent or JSON-null fps rather than 0.
     */
    val fps: Int? get() = json.intOrNull("fps")
    override fun toString(): String = json.toString()
}
