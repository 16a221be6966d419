package live.videosdk.rncore

import android.app.Activity
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Dynamic
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import java.lang.ref.WeakReference
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import live.videosdk.rtc.android.CustomMicrophoneTrackConfig
import live.videosdk.rtc.android.CustomStreamTrack
import live.videosdk.rtc.android.MaxResolution
import live.videosdk.rtc.android.Participant
import live.videosdk.rtc.android.PinType
import live.videosdk.rtc.android.Room
import live.videosdk.rtc.android.ScreenFlash
import live.videosdk.rtc.android.VideoSDK
import live.videosdk.rtc.android.agent.AgentParticipant
import live.videosdk.rtc.android.lib.BitrateMode
import live.videosdk.rtc.android.lib.Mode
import live.videosdk.rtc.android.lib.NoiseConfig
import live.videosdk.rtc.android.lib.VideoSDKError
import live.videosdk.rtc.android.lib.VideoSDKException
import live.videosdk.rtc.android.lib.transcription.PostTranscriptionConfig
import live.videosdk.rtc.android.mediaDevice.FacingMode
import live.videosdk.rtc.android.model.LivestreamConfig
import live.videosdk.rtc.android.model.LivestreamRecordingConfig
import live.videosdk.rtc.android.precall.PreCallAudioConfig
import live.videosdk.rtc.android.precall.PreCallTestOptions
import live.videosdk.rtc.android.precall.PreCallTestResult
import live.videosdk.rtc.android.precall.PreCallVideoConfig
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@ReactModule(name = VideoSDKRoomModule.NAME)
class VideoSDKRoomModule(private val reactCtx: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactCtx) {
    private var screenFlashActivity: WeakReference<Activity>? = null
    private val bridgeScope = CoroutineScope(Dispatchers.Main)

    /** A media argument from JS: an existing track id, track options, or a device id. */
    class MediaArgument(
        val trackId: String? = null,
        val trackOptions: ReadableMap? = null,
        val deviceId: String? = null,
    )

    /**
     * Installs the white screen-flash overlay for the current Activity, once per Activity.
     */
    private fun installScreenFlash() {
        // With no current Activity nothing is recorded, so a later call will try again.
        val activity = reactCtx.currentActivity ?: return
        // Identity compare so the overlay is installed only once per Activity. The WeakReference
        // keeps a destroyed Activity from being held by this module.
        if (screenFlashActivity?.get() === activity) return
        VideoSDK.setScreenFlash(ScreenFlash.whiteOverlay(activity))
        screenFlashActivity = WeakReference(activity)
    }

    /**
     * Fractions truncate toward zero, e.g. 2.9 gives 2 and -1.5 gives -1. Non-numbers give null.
     */
    private fun Dynamic?.intOrNull(): Int? =
        if (this != null && !isAbsent() && type == ReadableType.Number) asDouble().toInt()
        else null

    /** Builds the SDK's invalid-parameter exception carrying [message]. */
    internal fun invalidParameter(message: String): VideoSDKException {
        // Carries the SDK error's code and name, with the caller's message.
        val error = VideoSDKError.ERROR_INVALID_PARAMETER
        return VideoSDKException(error.code, error.name, message)
    }

    /** Leaves and detaches every room, stops a running pre-call test and stops all custom tracks. */
    private fun releaseBridgeState() {
        for (room in BridgeRegistry.rooms.values) {
            // The leave runs later on the main-thread scope. Listener removal and the registry
            // clear below do not wait for it.
            bridgeScope.launch { room.leave() }
            // Best effort during teardown.
            try {
                room.removeAllEventListeners()
            } catch (e: Throwable) {
            }
        }
        // Cleared after the loop, because removing entries while iterating values would break the
        // iteration.
        BridgeRegistry.rooms.clear()
        try {
            VideoSDK.stopPreCallTest()
        } catch (e: Throwable) {
        }
        // Each stop is guarded separately, so one failing track does not stop the rest.
        for (track in BridgeRegistry.takeCustomTracks()) {
            try {
                track.stop()
            } catch (e: Throwable) {
            }
        }
    }

    /**
     * A null receiver, a JS null and a Null-typed value all count as absent.
     */
    private fun Dynamic?.isAbsent(): Boolean =
        this == null || isNull || type == ReadableType.Null

    /**
     * Null, "" and "all" in any case all mean every kind.
     */
    private fun isAllKinds(raw: String?): Boolean =
        raw == null || raw.isEmpty() || raw.equals("all", ignoreCase = true)

    /** True when [candidate] already looks like createTrack input (kind/options/config keys present). */
    private fun isTrackShaped(candidate: ReadableMap): Boolean {
        // Exact, case-sensitive match on "video" or "audio".
        if (candidate.typedString("kind") in setOf("video", "audio")) return true
        if (candidate.typedMap("options") != null) return true
        // Any single key is enough, e.g. {"cameraId": "1"} counts as track options.
        return TRACK_OPTION_KEYS.any { candidate.has(it) }
    }

    private fun jsonToArray(json: JSONArray): WritableArray {
        val out = Arguments.createArray()
        for (i in 0 until json.length()) {
            when (val value = json.opt(i)) {
                // JSON null becomes JS null. Longs go out as doubles, so magnitudes above 2^53
                // lose precision. Any other value type is sent as its string form.
                null, JSONObject.NULL -> out.pushNull()
                is Boolean -> out.pushBoolean(value)
                is Int -> out.pushInt(value)
                is Long -> out.pushDouble(value.toDouble())
                is Double -> out.pushDouble(value)
                is JSONObject -> out.pushMap(jsonToMap(value))
                is JSONArray -> out.pushArray(jsonToArray(value))
                else -> out.pushString(value.toString())
            }
        }
        return out
    }

    internal fun jsonToMap(json: JSONObject): WritableMap {
        val out = Arguments.createMap()
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            when (val value = json.opt(key)) {
                // Same value mapping as jsonToArray: Long to double, unknown types to strings.
                null, JSONObject.NULL -> out.putNull(key)
                is Boolean -> out.putBoolean(key, value)
                is Int -> out.putInt(key, value)
                is Long -> out.putDouble(key, value.toDouble())
                is Double -> out.putDouble(key, value)
                is JSONObject -> out.putMap(key, jsonToMap(value))
                is JSONArray -> out.putArray(key, jsonToArray(value))
                else -> out.putString(key, value.toString())
            }
        }
        return out
    }

    /** Builds a livestream config from [json]; null when [json] is null. */
    internal fun livestreamConfigOf(json: JSONObject?): LivestreamConfig? {
        json ?: return null
        return LivestreamConfig(
            configLayoutOf(json),
            configThemeOf(json),
            json.optJSONObject("recording")?.let {
                // A "recording" object without "enabled" gives a disabled recording config. A
                // missing "recording" gives null.
                LivestreamRecordingConfig(it.optBoolean("enabled", false))
            },
        )
    }

    /** Coerces a Dynamic that may be JS `null` or not a map to a Kotlin null. */
    private fun Dynamic?.mapOrNull(): ReadableMap? =
        if (this != null && !isAbsent() && type == ReadableType.Map) asMap() else null

    /**
     * Case-insensitive. Null or unknown values give null rather than an error.
     */
    internal fun maxResolutionOf(raw: String?): MaxResolution? =
        when (raw?.lowercase(Locale.ROOT)) {
            "hd" -> MaxResolution.hd
            "sd" -> MaxResolution.sd
            else -> null
        }

    /** Reads a device id string, or a map holding a track id or track options. */
    private fun mediaArgumentOf(device: Dynamic?): MediaArgument {
        if (device == null || device.isAbsent()) return MediaArgument()
        return when (device.type) {
            ReadableType.String ->
                MediaArgument(deviceId = device.asString()?.takeIf { it.isNotEmpty() })
            ReadableType.Map -> {
                val map = device.asMap() ?: return MediaArgument()
                val trackId = map.typedString("trackId")?.takeIf { it.isNotEmpty() }
                // A non-empty trackId takes precedence, and every other key is ignored.
                if (trackId != null) return MediaArgument(trackId = trackId)
                // A nested "options" map wins. Otherwise the map itself is used only if it looks
                // like track options; anything else yields no options.
                MediaArgument(
                    trackOptions = map.typedMap("options") ?: if (isTrackShaped(map)) map else null,
                )
            }
            else -> MediaArgument()
        }
    }

    private fun micTrackConfigOf(raw: String?): CustomMicrophoneTrackConfig? {
        raw ?: return null
        // Matches enum names ignoring case; unknown names give null.
        return CustomMicrophoneTrackConfig.entries.firstOrNull { it.name.equals(raw, ignoreCase = true) }
    }

    /**
     * Unknown names give null instead of the IllegalArgumentException from valueOf.
     */
    internal fun modeOf(raw: String?): Mode? =
        raw?.let { runCatching { Mode.valueOf(it.uppercase(Locale.ROOT)) }.getOrNull() }

    private fun noiseConfigOf(noiseConfig: ReadableMap?): NoiseConfig? {
        noiseConfig ?: return null
        // A missing key passes null for that flag, which is distinct from false.
        return NoiseConfig(
            if (noiseConfig.has("noiseSuppression")) noiseConfig.getBoolean("noiseSuppression") else null,
            if (noiseConfig.has("echoCancellation")) noiseConfig.getBoolean("echoCancellation") else null,
            if (noiseConfig.has("autoGainControl")) noiseConfig.getBoolean("autoGainControl") else null,
            if (noiseConfig.has("highPassFilter")) noiseConfig.getBoolean("highPassFilter") else null,
        )
    }

    /**
     * An explicit JS null is treated the same as a missing key.
     */
    internal fun ReadableMap.optBoolean(key: String, fallback: Boolean): Boolean =
        if (has(key) && !isNull(key)) getBoolean(key) else fallback

    internal fun ReadableMap.optBooleanOrNull(key: String): Boolean? =
        if (has(key) && !isNull(key)) getBoolean(key) else null

    private fun ReadableMap.optDouble(key: String, fallback: Double): Double =
        if (has(key)) getDouble(key) else fallback

    internal fun ReadableMap.optInt(key: String): Int? =
        if (has(key)) getInt(key) else null

    private fun ReadableMap.optMap(key: String): ReadableMap? =
        if (has(key)) getMap(key) else null

    internal fun ReadableMap.optString(key: String): String? =
        if (has(key)) getString(key) else null

    /**
     * JSONObject.optString returns "" for a missing key, so both missing and empty values give
     * null.
     */
    private fun JSONObject.optStringOrNull(key: String): String? {
        val value = optString(key)
        return if (value.isNotEmpty()) value else null
    }

    private fun participantMap(p: Participant): WritableMap {
        val map = Arguments.createMap()
        map.putString("id", p.id)
        map.putString("displayName", p.displayName)
        map.putString("mode", p.mode.name)
        // Quality is sent lowercase, while mode keeps the enum's own casing.
        map.putString("quality", p.videoQuality.name.lowercase(Locale.ROOT))
        map.putBoolean("isLocal", p.isLocal)
        // When metaData is null the key is omitted rather than set to null.
        p.metaData?.let { map.putMap("metaData", jsonToMap(it)) }
        map.putBoolean("isAgent", p.isAgent)
        (p as? AgentParticipant)?.let {
            map.putString("agentId", it.agentId)
            map.putString("agentState", it.agentState.name)
        }
        return map
    }

    /**
     * The local participant is matched by id first; any other id is looked up in participants.
     */
    internal fun participantOf(room: Room, participantId: String?): Participant? =
        if (room.localParticipant.id == participantId) room.localParticipant
        else room.participants[participantId]

    /**
     * Null or any unrecognised value falls back to SHARE_AND_CAM.
     */
    private fun pinTypeOf(raw: String?): PinType =
        when (raw?.uppercase(Locale.ROOT)) {
            "CAM" -> PinType.CAM
            "SHARE" -> PinType.SHARE
            else -> PinType.SHARE_AND_CAM
        }

    internal fun postTranscriptionOf(map: ReadableMap?): PostTranscriptionConfig? {
        map ?: return null
        // "enabled" defaults to true when it is missing or null.
        return PostTranscriptionConfig(
            if (map.hasKey("enabled") && !map.isNull("enabled")) map.getBoolean("enabled") else true,
            summaryOf(map.getMap("summary")),
            map.optString("modelId"),
        )
    }

    private fun preCallAudioConfig(config: ReadableMap): PreCallAudioConfig =
        PreCallAudioConfig(
            config.optString("microphoneId"),
            micTrackConfigOf(config.optString("encoderConfig")),
            noiseConfigOf(config.optMap("noiseConfig")),
        )

    /** Serializes [result] and adds ids and settings of the tested tracks. */
    @Throws(JSONException::class)
    private fun preCallResultPayload(result: PreCallTestResult): WritableMap {
        // result.toString() must be JSON text; a JSONException reaches the caller.
        val map = jsonToMap(JSONObject(result.toString()))
        // Each tested track is registered so JS can refer to it by the returned id.
        result.camera?.track?.let { track ->
            map.putString("cameraTrackId", registerTestedTrack(track))
            map.putMap("cameraTrackSettings", trackSettings(track))
        }
        result.microphone?.track?.let { track ->
            map.putString("microphoneTrackId", registerTestedTrack(track))
            map.putMap("microphoneTrackSettings", trackSettings(track))
        }
        return map
    }

    private fun preCallTestOptions(
        options: ReadableMap,
        videoTrack: CustomStreamTrack?,
        audioTrack: CustomStreamTrack?,
    ): PreCallTestOptions {
        // A missing token is sent as an empty string.
        val token = options.optString("token") ?: ""
        val samplingDuration = options.optInt("samplingDuration")
        val audioOnly = options.optBoolean("audioOnly", false)
        val videoConfig = options.optMap("videoConfig")?.let { preCallVideoConfig(it) }
        val audioConfig = options.optMap("audioConfig")?.let { preCallAudioConfig(it) }
        return PreCallTestOptions(token, samplingDuration, audioOnly, videoTrack, audioTrack, videoConfig, audioConfig)
    }

    private fun preCallVideoConfig(config: ReadableMap): PreCallVideoConfig {
        val cameraId = config.optString("cameraId")
        val encoderConfig = cameraTrackConfigOf(config.optString("encoderConfig"))
        // Case-sensitive, unlike bitrateMode below. Any other value gives null.
        val facingMode = when (config.optString("facingMode")) {
            "front" -> FacingMode.front
            "back" -> FacingMode.back
            else -> null
        }
        val multiStream = if (config.has("multiStream")) config.getBoolean("multiStream") else null
        val bitrateMode = config.optString("bitrateMode")?.let {
            // Unknown bitrate modes give null.
            runCatching { BitrateMode.valueOf(it.uppercase(Locale.ROOT)) }.getOrNull()
        }
        val maxLayer = encodingLayerOf(config.optInt("maxLayer"))
        return PreCallVideoConfig(cameraId, encoderConfig, facingMode, multiStream, bitrateMode, maxLayer)
    }

    companion object {
        internal const val NAME = "VideoSDKRoom"

        /** Option keys whose presence marks a map as track options. */
        private val TRACK_OPTION_KEYS = setOf(
            "cameraId", "microphoneId", "encoderConfig", "facingMode", "multiStream",
            "withAudio", "bitrateMode", "maxLayer", "codec", "noiseConfig",
        )
    }
}
