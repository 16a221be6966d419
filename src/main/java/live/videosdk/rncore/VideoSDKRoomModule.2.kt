package live.videosdk.rncore

import android.app.Activity
import android.media.projection.MediaProjectionManager
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import live.videosdk.rtc.android.CustomStreamTrack
import live.videosdk.rtc.android.EncodingLayer
import live.videosdk.rtc.android.Participant
import live.videosdk.rtc.android.RTCStream
import live.videosdk.rtc.android.Room
import live.videosdk.rtc.android.VideoSDK
import live.videosdk.rtc.android.lib.EntryDecision
import live.videosdk.rtc.android.mediaDevice.FacingMode
import live.videosdk.rtc.android.model.ConfigTheme
import live.videosdk.rtc.android.model.HLSConfig
import live.videosdk.rtc.android.model.VideoEffectsConfig
import org.json.JSONObject

@ReactModule(name = "VideoSDKRoom")
class VideoSDKRoomModule(private val reactCtx: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactCtx) {

    private var pendingScreenShare: PendingScreenShare? = null
    private val bridgeScope: CoroutineScope

    /**
     * Theme names must match an enum name exactly, case included; an unknown name gives null, not
     * an error.
     */
    private fun configThemeOf(json: JSONObject?): ConfigTheme? {
        val name = json?.optStringOrNull("theme") ?: return null
        return ConfigTheme.entries.firstOrNull { it.name == name }
    }

    private fun deviceMap(label: String?, deviceId: String?, kind: String?): WritableMap =
        Arguments.createMap().apply {
            putString("label", label)
            putString("deviceId", deviceId)
            putString("kind", kind)
        }

    /**
     * Every event reaches JS under a "VideoSDKRoom_" prefix, e.g. "participantJoined" is sent as
     * "VideoSDKRoom_participantJoined".
     */
    private fun emit(event: String, params: WritableMap) {
        reactCtx
            .getJSModule(com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("VideoSDKRoom_$event", params)
    }

    private fun emitParticipantJoined(roomId: String, participant: Participant) {
        val p = base(roomId)
        p.putMap("participant", participantMap(participant))
        emit("participantJoined", p)
    }

    private fun emitStream(event: String, roomId: String, participant: Participant, stream: RTCStream) {
        android.util.Log.d("VideoSDKRN", "$event participant=${participant.id} stream=${stream.id} kind=${stream.kind.wire()}")
        val p = base(roomId)
        p.putString("participantId", participant.id)
        p.putMap("stream", Arguments.createMap().apply {
            putString("id", stream.id)
            putString("kind", stream.kind.wire())
        })
        emit(event, p)
    }

    // Forwards one SDK log line to JS as a "logMessage" event.
    private fun forwardLog(level: String, message: String) {
        val map = Arguments.createMap()
        map.putString("level", level)
        map.putString("message", message)
        emit("logMessage", map)
    }

    /**
     * Matching ignores case, and both the verb and past-tense spellings are accepted; anything
     * else, or null, gives null.
     */
    private fun entryDecisionOf(raw: String?): EntryDecision? = when (raw?.lowercase()) {
        "allow", "allowed" -> EntryDecision.ALLOWED
        "deny", "denied" -> EntryDecision.DENIED
        else -> null
    }

    /**
     * Matching ignores case; values other than front and back, or null, give null.
     */
    private fun facingModeOf(raw: String?): FacingMode? = when (raw?.lowercase()) {
        "front" -> FacingMode.front
        "back" -> FacingMode.back
        else -> null
    }

    private fun effectsConfig(config: ReadableMap): VideoEffectsConfig {
        // Validate type and presence of the effects config tree before
        // interpreting values, rejecting a wrong-typed or missing field
        // with an error that names its dotted path, so that a wrong-typed
        // field from the JS side never crashes the native bridge mid-conversion.
        config.requireEffectsField("pipeline", ReadableType.String, "pipeline")
        // Each effects section must be a map when present, which makes the optMap reads below
        // return a map or null and never a wrong type.
        for (section in listOf("framing", "lighting", "style", "filter", "extra")) {
            config.requireEffectsField(section, ReadableType.Map, section)
        }
        val framingMap = config.optMap("framing")
        val lightingMap = config.optMap("lighting")
        val styleMap = config.optMap("style")
        val filterMap = config.optMap("filter")
        framingMap?.let { it.requireEffectsField("enabled", ReadableType.Boolean, "framing.enabled") }
        framingMap?.let { it.requireEffectsField("maxZoom", ReadableType.Number, "framing.maxZoom") }
        lightingMap?.let { it.requireEffectsField("enabled", ReadableType.Boolean, "lighting.enabled") }
        lightingMap?.let { it.requireEffectsField("strength", ReadableType.Number, "lighting.strength") }
        styleMap?.let { it.requireEffectsField("preset", ReadableType.String, "style.preset") }
        styleMap?.let { it.requireEffectsField("strength", ReadableType.Number, "style.strength") }
        styleMap?.let { it.requireEffectsField("levels", ReadableType.Number, "style.levels") }
        filterMap?.let { it.requireEffectsField("lut", ReadableType.String, "filter.lut") }
        filterMap?.let { it.requireEffectsField("strength", ReadableType.Number, "filter.strength") }

        // Pipeline names match case-insensitively because the value is uppercased before the enum
        // lookup; an absent or unknown name falls back to LEGACY instead of failing.
        val pipeline = config.optString("pipeline")
            ?.let { runCatching { VideoEffectsConfig.Pipeline.valueOf(it.uppercase()) }.getOrNull() }
            ?: VideoEffectsConfig.Pipeline.LEGACY

        // A missing section or field falls back to the defaults here, e.g. no "framing" map gives
        // enabled=false and maxZoom=2.0f.
        val framing = VideoEffectsConfig.Framing(
            enabled = framingMap?.let { it.optBoolean("enabled", false) } ?: false,
            maxZoom = (framingMap?.let { it.optDouble("maxZoom", 2.0) } ?: 2.0).toFloat()
        )
        val lighting = VideoEffectsConfig.Lighting(
            enabled = lightingMap?.let { it.optBoolean("enabled", false) } ?: false,
            strength = (lightingMap?.let { it.optDouble("strength", 1.0) } ?: 1.0).toFloat()
        )
        // Preset names match case-insensitively, and an unknown preset becomes OFF. Levels default
        // to 5 when there is no style map.
        val style = VideoEffectsConfig.Style(
            preset = styleMap?.let { it.optString("preset") }
                ?.let { runCatching { VideoEffectsConfig.StylePreset.valueOf(it.uppercase()) }.getOrNull() }
                ?: VideoEffectsConfig.StylePreset.OFF,
            strength = (styleMap?.let { it.optDouble("strength", 1.0) } ?: 1.0).toFloat(),
            levels = styleMap?.let { it.optInt("levels") } ?: 5
        )
        // An unknown or missing LUT name becomes OFF rather than raising an error.
        val filter = VideoEffectsConfig.Filter(
            lut = filterMap?.let { it.optString("lut") }
                ?.let { runCatching { VideoEffectsConfig.Lut.valueOf(it.uppercase()) }.getOrNull() }
                ?: VideoEffectsConfig.Lut.OFF,
            strength = (filterMap?.let { it.optDouble("strength", 1.0) } ?: 1.0).toFloat()
        )
        // Opaque passthrough bag: null values are dropped so that the
        // remaining entries fit the non-null `Map<String, Any>` of
        // VideoEffectsConfig.extra.
        val extra = config.optMap("extra")
            ?.toHashMap()
            ?.filterValues { it != null }
            ?.mapValues { it.value!! }
            ?: emptyMap()

        return VideoEffectsConfig(
            pipeline = pipeline,
            framing = framing,
            lighting = lighting,
            style = style,
            filter = filter,
            extra = extra
        )
    }

    /**
     * Accepts two timestamp forms: a plain number is returned unchanged as epoch milliseconds,
     * otherwise the text is parsed as an ISO-8601 instant. Empty or unparseable text yields 0.0
     * rather than throwing.
     */
    private fun epochMillisOf(timestamp: String): Double {
        if (timestamp.isEmpty()) return 0.0
        timestamp.toDoubleOrNull()?.let { return it }
        return runCatching { Instant.parse(timestamp).toEpochMilli().toDouble() }.getOrDefault(0.0)
    }

    /**
     * Only 2 and 3 map to a layer cap; any other value, including null, gives null.
     */
    private fun encodingLayerOf(raw: Int?): EncodingLayer? = when (raw) {
        2 -> EncodingLayer.MAX_LAYER_2
        3 -> EncodingLayer.MAX_LAYER_3
        else -> null
    }

    private fun createRegisteredTrack(
        promise: Promise,
        factory: suspend () -> CustomStreamTrack
    ) {
        // Every failure, including from VideoSDK.initialize, is caught and rejects the promise, so
        // the promise always settles exactly once.
        bridgeScope.launch {
            try {
                VideoSDK.initialize(reactCtx.applicationContext)
                // The factory runs on Dispatchers.Default so track creation stays off
                // bridgeScope's dispatcher; registration and resolve resume afterwards.
                val track = withContext(Dispatchers.Default) { factory() }
                val trackId = registerCustomTrack(track)
                promise.resolve(Arguments.createMap().apply {
                    putString("trackId", trackId)
                    putMap("settings", trackSettings(track))
                })
            } catch (e: Throwable) { rejectTyped(promise, e) }
        }
    }

    // Asks the user for screen capture permission; the pending share is dropped if the request fails.
    private fun requestTrackScreenCapture(activity: Activity, promise: Promise) {
        try {
            val manager = activity.getSystemService("media_projection") as MediaProjectionManager
            // Both screen-capture requests use the same request code.
            activity.startActivityForResult(manager.createScreenCaptureIntent(), 21316)
        } catch (e: Throwable) {
            pendingScreenShare = null
            rejectTyped(promise, e)
        }
    }

    // Asks the user for screen capture permission; the pending share is dropped if the request fails.
    private fun requestShareScreenCapture(activity: Activity, promise: Promise) {
        try {
            val manager = activity.getSystemService("media_projection") as MediaProjectionManager
            activity.startActivityForResult(manager.createScreenCaptureIntent(), 21316)
        } catch (e: Throwable) {
            pendingScreenShare = null
            rejectTyped(promise, e)
        }
    }

    /**
     * Each removal is guarded separately, so one throwing listener removal does not skip the rest.
     */
    private fun detachRoom(room: Room) {
        runCatching { room.localParticipant.removeAllEventListeners() }
        runCatching { room.participants.values.forEach { it.removeAllEventListeners() } }
        runCatching { room.removeAllEventListeners() }
    }

    private fun fetchSelectedAudioDevice(promise: Promise) {
        try {
            val device = VideoSDK.selectedAudioDevice
            // Resolves null when no audio device is selected.
            promise.resolve(device?.let { selectedDeviceMap(it.deviceId, it.label) })
        } catch (e: Throwable) { rejectTyped(promise, e) }
    }

    private fun fetchSelectedVideoDevice(promise: Promise) {
        try {
            val device = VideoSDK.selectedVideoDevice
            promise.resolve(device?.let {
                selectedDeviceMap(it.deviceId, it.label).apply {
                    // facingMode is always written, as a lowercased enum name or an explicit null,
                    // so JS sees the key either way.
                    it.facingMode?.name?.lowercase()?.let { putString("facingMode", it) }
                        ?: putNull("facingMode")
                }
            })
        } catch (e: Throwable) { rejectTyped(promise, e) }
    }

    private fun videoStatsOf(participant: Participant): Any? = participant.videoStats

    private fun shareStatsOf(participant: Participant): Any? = participant.shareStats

    private fun audioStatsOf(participant: Participant): Any? = participant.audioStats

    private fun shareAudioStatsOf(participant: Participant): Any? = participant.shareAudioStats

    private fun transportStatsOf(participant: Participant): JSONObject? = participant.transportStats

    private fun handedOverTrack(roomId: String, handle: ReadableMap?, video: Boolean): CustomStreamTrack? {
        // A missing, non-string or empty trackId returns null without looking up a registered
        // track.
        val trackId = handle?.typedString("trackId")?.takeIf { it.isNotEmpty() } ?: return null
        return registeredTrack(roomId, trackId, video)
    }

    /**
     * True only when the key exists and its value is not null.
     */
    private fun ReadableMap.has(key: String): Boolean = hasKey(key) && !isNull(key)

    private fun ReadableMap.hasValue(key: String): Boolean = hasKey(key) && !isNull(key)

    private fun hlsConfigOf(json: JSONObject?): HLSConfig? = json?.let {
        HLSConfig(configLayoutOf(it), configThemeOf(it), configModeOf(it), configQualityOf(it), configOrientationOf(it))
    }

}
