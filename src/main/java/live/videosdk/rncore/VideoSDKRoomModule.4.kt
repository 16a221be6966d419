package live.videosdk.rncore

import android.app.Activity
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Dynamic
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableMap
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import live.videosdk.rtc.android.CustomStreamTrack
import live.videosdk.rtc.android.EncodingLayer
import live.videosdk.rtc.android.Participant
import live.videosdk.rtc.android.RTCStream
import live.videosdk.rtc.android.Room
import live.videosdk.rtc.android.StreamKind
import live.videosdk.rtc.android.VideoSDK
import live.videosdk.rtc.android.lib.EntryDecision
import live.videosdk.rtc.android.lib.PubSubMessage
import live.videosdk.rtc.android.lib.VideoSDKError
import live.videosdk.rtc.android.lib.VideoSDKException
import live.videosdk.rtc.android.lib.transcription.SummaryConfig
import live.videosdk.rtc.android.listeners.MicRequestListener
import live.videosdk.rtc.android.listeners.RealtimeStoreListener
import live.videosdk.rtc.android.listeners.WebcamRequestListener
import live.videosdk.rtc.android.model.RecordingConfig
import org.json.JSONArray
import org.json.JSONObject
import unnamed.Formatter
import unnamed.ModuleName

/**
 * React Native bridge for VideoSDK Android.
 */
@ModuleName(name = "VideoSDKRoom")
class VideoSDKRoomModule(reactContext: ReactApplicationContext) :
    @Suppress("DEPRECATION") ReactContextBaseJavaModule(reactContext) {

    // ── Shared state ─────────────────────────────────────────────────────────

    private val bridgeScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val statsExecutor: ExecutorService = Executors.newCachedThreadPool()

    /// Latest handle per room id; a release carrying a stale handle is ignored.
    internal val roomHandles = mutableMapOf<String, String>()

    /// Realtime store listeners by observed key.
    private val storeListeners = mutableMapOf<String, RealtimeStoreListener>()

    /// Activity held weakly while screen flash is enabled.
    private var screenFlashActivity: WeakReference<Activity>? = null

    // Body of setScreenFlash: true installs the flash sink, anything else clears
    // the sink and the Activity reference.
    private fun applyScreenFlash(enabled: Boolean?, promise: Promise) {
        try {
            // Both false and null clear the flash.
            if (enabled == true) {
                installScreenFlash()
            } else {
                VideoSDK.setScreenFlash(null)
                screenFlashActivity = null
            }
            promise.resolve(null)
        } catch (e: Throwable) {
            rejectTyped(promise, e)
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    internal fun preferredProtocolOf(raw: String?): VideoSDK.PreferredProtocol? =
        raw?.let { runCatching { VideoSDK.PreferredProtocol.valueOf(it.uppercase(Locale.ROOT)) }.getOrNull() }

    internal fun pubSubMessageMap(message: PubSubMessage): WritableMap {
        val map = Arguments.createMap()
        map.putString("id", message.id)
        map.putString("topic", message.topic)
        map.putString("message", message.message)
        map.putString("senderId", message.senderId)
        map.putString("senderName", message.senderName)
        // The bridge map has no long type, so the epoch milliseconds go out as a double.
        map.putDouble("timestamp", epochMillisOf(message.timestamp))
        // The payload key is left out, not set to null, when there is no payload.
        message.payload?.let { map.putMap("payload", jsonToMap(it)) }
        return map
    }

    internal fun WritableMap.putIdOrNull(participantId: String?) {
        if (participantId == null) {
            // An explicit null keeps the participantId key present for JS.
            putNull("participantId")
            return
        }
        putString("participantId", participantId)
    }

    internal fun recordingConfigOf(json: JSONObject?): RecordingConfig? {
        if (json != null) {
            return RecordingConfig(
                configLayoutOf(json),
                configThemeOf(json),
                configModeOf(json),
                configQualityOf(json),
                configOrientationOf(json),
            )
        }
        return null
    }

    internal fun roomOrReject(roomId: String, promise: Promise): Room? {
        // A value of another type under this id throws ClassCastException instead of returning
        // null.
        val room = BridgeRegistry.rooms[roomId] as Room?
        if (room == null) {
            // The promise is already rejected when null comes back, so callers must return without
            // settling it again.
            rejectTyped(promise, invalidParameter("Unknown roomId $roomId"))
        }
        return room
    }

    internal fun roomListener(roomId: String): RoomListener = RoomListener(roomId, this)

    /// Leaves a room still registered under [roomId] before a new one takes its place.
    internal suspend fun retireRoom(roomId: String, previous: Room) {
        Log.w("VideoSDKRN", "createRoom: a room is still registered under $roomId \u2014 leaving it first")
        // The handle is dropped first, so any release still carrying the old handle finds no
        // current handle.
        roomHandles.remove(roomId)
        detachRoom(previous)
        clearRoomRequests()
        // If leave runs longer than 5000 ms, withTimeout throws TimeoutCancellationException to
        // the caller of retireRoom.
        withTimeout(5000L) {
            previous.leave()
        }
    }

    // Body of release: a handle that no longer matches the registered one is ignored.
    private fun finishRelease(roomId: String, handle: String?, promise: Promise) {
        val current = roomHandles[roomId]
        // The release is skipped only when both handles exist and differ. A null handle, or a room
        // with no registered handle, always goes on to release.
        if (handle != null && current != null && handle != current) {
            Log.d("VideoSDKRN", "release ignored: stale handle for $roomId")
            promise.resolve(null)
            return
        }
        // Both maps are cleared before leave starts, so a createRoom under the same id no longer
        // finds this room. The promise resolves without waiting for leave to finish.
        roomHandles.remove(roomId)
        val room = BridgeRegistry.rooms.remove(roomId) as Room?
        if (room != null) {
            detachRoom(room)
            bridgeScope.launch {
                room.leave()
            }
        }
        clearRoomRequests()
        promise.resolve(null)
    }

    internal fun rejectTyped(promise: Promise, throwable: Throwable) {
        if (throwable is VideoSDKException) {
            // The SDK's numeric code goes to JS as its string form, e.g. a code of 3001 rejects
            // with "3001".
            promise.reject(throwable.code.toString(), throwable.message ?: "SDK error")
            return
        }
        Log.e("VideoSDKRN", "unhandled bridge failure", throwable)
        promise.reject(
            "ERROR_BRIDGE_UNEXPECTED",
            "${throwable.javaClass.simpleName}: ${throwable.message ?: "no message"}",
            throwable,
        )
    }

    private fun rejectInvalidArg(promise: Promise, method: String, param: String, expected: String) {
        // For example, ("setX", "mode", "a string") gives "setX: `mode` must be a string."
        rejectTyped(promise, invalidParameter("$method: `$param` must be $expected."))
    }

    private fun ReadableMap.requireEffectsField(key: String, expected: ReadableType, path: String) {
        // A field hasValue reports as missing passes. Only a present value of the wrong type
        // throws.
        if (hasValue(key) && getType(key) != expected) {
            val described = when (expected) {
                ReadableType.String -> "a string"
                ReadableType.Map -> "an object"
                ReadableType.Number -> "a number"
                ReadableType.Boolean -> "a boolean"
                else -> "of type ${expected.name}"
            }
            throw invalidParameter("setVideoEffects: `$path` must be $described.")
        }
    }

    private fun ReadableMap.typedMap(key: String): ReadableMap? {
        if (hasValue(key) && getType(key) == ReadableType.Map) {
            return getMap(key)
        }
        return null
    }

    private fun ReadableMap.typedString(key: String): String? {
        if (hasValue(key) && getType(key) == ReadableType.String) {
            return getString(key)
        }
        return null
    }

    private fun Dynamic?.stringOrNull(): String? {
        if (this == null) return null
        // An absent value or one that is not a string gives null instead of throwing from
        // asString.
        if (isAbsent() || type != ReadableType.String) return null
        return asString()
    }

    internal fun summaryOf(map: ReadableMap?): SummaryConfig? {
        if (map != null) {
            return SummaryConfig(
                if (map.hasKey("enabled") && !map.isNull("enabled")) map.getBoolean("enabled") else true,
                map.optString("prompt"),
            )
        }
        return null
    }

    internal fun ReadableMap.toJson(key: String): JSONObject? {
        if (!has(key)) return null
        // A key whose map is null makes getMap return null and `!!` throw. runCatching turns that,
        // and any conversion failure, into null.
        return runCatching { JSONObject(getMap(key)!!.toHashMap()) }.getOrNull()
    }

    private fun selectedDeviceMap(deviceId: String?, label: String?): WritableMap {
        val map = Arguments.createMap()
        map.putString("deviceId", deviceId)
        map.putString("label", label)
        return map
    }

    // ── Stats ────────────────────────────────────────────────────────────────

    /// Runs [get] off the bridge thread and resolves its result as an array.
    private fun resolveStats(roomId: String, participantId: String, promise: Promise, get: (Participant) -> Any?) {
        // An unknown room rejects here on the calling thread and nothing is queued.
        val room = roomOrReject(roomId, promise) ?: return
        // Runs on the cached pool, which adds threads as needed, so slow stats calls do not queue
        // behind each other.
        statsExecutor.execute {
            try {
                val participant = participantOf(room, participantId)
                    ?: throw invalidParameter("Unknown participantId $participantId")
                // A single JSONObject becomes a one-element array. Null or any other type becomes
                // an empty array.
                val array = when (val stats = get(participant)) {
                    is JSONArray -> jsonToArray(stats)
                    is JSONObject -> Arguments.createArray().apply { pushMap(jsonToMap(stats)) }
                    else -> Arguments.createArray()
                }
                promise.resolve(array)
            } catch (e: Throwable) {
                rejectTyped(promise, e)
            }
        }
    }

    /// Runs [get] off the bridge thread and resolves its result as a map or null.
    private fun resolveStatsMap(roomId: String, participantId: String, promise: Promise, get: (Participant) -> Any?) {
        val room = roomOrReject(roomId, promise) ?: return
        statsExecutor.execute {
            try {
                val participant = participantOf(room, participantId)
                    ?: throw invalidParameter("Unknown participantId $participantId")
                // A non-null result that is not a JSONObject throws ClassCastException. It is
                // caught below and rejected as ERROR_BRIDGE_UNEXPECTED.
                val stats = get(participant) as JSONObject?
                promise.resolve(if (stats != null) jsonToMap(stats) else null)
            } catch (e: Throwable) {
                rejectTyped(promise, e)
            }
        }
    }

    // ── Request consent ──────────────────────────────────────────────────────

    private fun applyEntryDecision(decision: EntryDecision, actions: Pair<() -> Unit, () -> Unit>, promise: Promise) {
        (if (decision == EntryDecision.ALLOWED) actions.first else actions.second).invoke()
        promise.resolve(null)
    }

    private fun applyMediaRelayResponse(accept: Boolean, actions: Pair<() -> Unit, () -> Unit>, promise: Promise) {
        (if (accept) actions.first else actions.second).invoke()
        promise.resolve(null)
    }

    private fun applyMicResponse(accept: Boolean, listener: MicRequestListener, promise: Promise) {
        if (accept) {
            listener.accept()
        } else {
            listener.reject()
        }
        promise.resolve(null)
    }

    private fun applyWebcamResponse(accept: Boolean, listener: WebcamRequestListener, promise: Promise) {
        if (accept) {
            listener.accept()
        } else {
            listener.reject()
        }
        promise.resolve(null)
    }

    // ── Realtime store ───────────────────────────────────────────────────────

    private fun emitStoreChanged(roomId: String, key: String, value: String?, participant: Participant?) {
        val map = base(roomId)
        map.putString("key", key)
        map.putString("value", value)
        map.putString("updatedBy", participant?.id)
        emit("storeChanged", map)
    }

    private fun startObserving(room: Room, key: String, listener: RealtimeStoreListener, promise: Promise) {
        room.realtimeStore.observe(key, listener)
        // The map holds one listener per key. A second observe of the same key replaces the stored
        // listener.
        storeListeners[key] = listener
        promise.resolve(null)
    }

    private fun stopObserving(room: Room, key: String, listener: RealtimeStoreListener, promise: Promise) {
        room.realtimeStore.stopObserving(key, listener)
        promise.resolve(null)
    }

    // ── CustomTrack ──────────────────────────────────────────────────────────

    internal fun trackNotCreated(what: String): VideoSDKException {
        val code = VideoSDKError.ERROR_INVALID_CUSTOM_TRACK_CONFIG
        return VideoSDKException(code.code, code.getName(), "The custom $what track could not be created; the reason was reported on the error event.")
    }

    private fun registerCustomTrack(track: CustomStreamTrack): String {
        val trackId = Formatter.newId()
        BridgeRegistry.putCustomTrack(trackId, track)
        // On a normal end, error is null and the event carries only trackId.
        track.setOnEnded { error ->
            val p = Arguments.createMap()
            p.putString("trackId", trackId)
            if (error != null) {
                p.putInt("code", error.code)
                p.putString("message", error.message)
            }
            emit("customTrackEnded", p)
        }
        return trackId
    }

    /**
     * A track that is already registered keeps its id, so it gets neither a second id nor a second
     * onEnded handler.
     */
    private fun registerTestedTrack(track: CustomStreamTrack): String =
        BridgeRegistry.customTrackIdOf(track) ?: registerCustomTrack(track)

    /// A registered track, or null after reporting an error event when it is gone.
    private fun registeredTrack(roomId: String, trackId: String, video: Boolean): CustomStreamTrack? {
        val track = BridgeRegistry.customTrack(trackId)
        if (track == null) {
            // This only emits an error event. The caller still has to settle its own promise.
            reportTrackUnavailable(roomId, video)
            return null
        }
        return track
    }

    private fun reportTrackUnavailable(roomId: String, video: Boolean) {
        val code = if (video) VideoSDKError.ERROR_CUSTOM_VIDEO_TRACK_ENDED else VideoSDKError.ERROR_CUSTOM_AUDIO_TRACK_ENDED
        val map = base(roomId)
        map.putInt("code", code.code)
        map.putString("name", code.getName())
        map.putString("message", code.message)
        emit("error", map)
    }

    private fun rejectInvalidTestTrack(promise: Promise, video: Boolean) {
        val code = if (video) VideoSDKError.ERROR_INVALID_CUSTOM_VIDEO_TRACK else VideoSDKError.ERROR_INVALID_CUSTOM_AUDIO_TRACK
        // Unlike rejectTyped, this rejects with the error name as the code.
        promise.reject(code.getName(), code.message)
    }

    private fun staleTrack(video: Boolean): VideoSDKException {
        val code = if (video) VideoSDKError.ERROR_INVALID_CUSTOM_VIDEO_TRACK else VideoSDKError.ERROR_INVALID_CUSTOM_AUDIO_TRACK
        val name = if (video) "video" else "audio"
        return VideoSDKException(code.code, code.getName(), "The custom $name track is no longer available: it was stopped or released. Create a new track.")
    }

    /// A registered custom track; a track that is no longer registered throws the
    /// stale-track error instead of being used.
    internal fun publishableTrack(trackId: String, video: Boolean): CustomStreamTrack {
        val track = BridgeRegistry.customTrack(trackId)
        if (track == null) {
            // Unlike registeredTrack, this throws instead of emitting an event.
            throw staleTrack(video)
        }
        return track
    }

    private fun trackSettings(track: CustomStreamTrack): WritableMap {
        val settings = Arguments.createMap()
        track.encoderConfig?.let { settings.putString("encoderConfig", it) }
        // Anything that is not a video track, including a track that reports no kind, is described
        // with the audio settings.
        if (track.track?.kind() == "video") {
            settings.putString("facingMode", track.facingMode.name)
            settings.putBoolean("multiStream", track.multiStream)
            track.cameraId?.let { settings.putString("cameraId", it) }
            track.maxLayer?.let { layer ->
                settings.putInt("maxLayer", if (layer == EncodingLayer.MAX_LAYER_2) 2 else 3)
            }
            settings.putString("bitrateMode", track.bitrateMode.name)
            track.codec?.let { settings.putString("codec", it.name) }
            // Zero or negative sizes and frame rates are left out of the settings instead of
            // reported.
            if (track.width > 0) settings.putInt("width", track.width)
            if (track.height > 0) settings.putInt("height", track.height)
            if (track.frameRate > 0) settings.putInt("frameRate", track.frameRate)
        } else {
            track.microphoneId?.let { settings.putString("microphoneId", it) }
            track.noiseConfig?.let { noise ->
                val nested = Arguments.createMap()
                noise.noiseSuppression?.let { nested.putBoolean("noiseSuppression", it) }
                noise.echoCancellation?.let { nested.putBoolean("echoCancellation", it) }
                noise.autoGainControl?.let { nested.putBoolean("autoGainControl", it) }
                noise.highPassFilter?.let { nested.putBoolean("highPassFilter", it) }
                settings.putMap("noiseConfig", nested)
            }
        }
        return settings
    }

    internal fun streamKindOf(raw: String?): StreamKind? {
        // Null, empty and "all" give null. An unmatched name also gives null, so callers cannot
        // tell these cases apart.
        if (raw.isNullOrEmpty() || raw.equals("all", ignoreCase = true)) return null
        return StreamKind.entries.firstOrNull { it.name.equals(raw, ignoreCase = true) }
    }

    private fun streamOf(participant: Participant, streamId: String, verb: String): RTCStream {
        val code = VideoSDKError.ERROR_ACTION_NOT_SUPPORTED
        // A missing stream id is reported as ERROR_ACTION_NOT_SUPPORTED, with the verb filled in,
        // e.g. "paused".
        return participant.streams[streamId]
            ?: throw VideoSDKException(
                code.code,
                code.getName(),
                "This stream cannot be $verb; only active remote streams can be $verb.",
            )
    }

    internal class RoomListener(
        private val roomId: String,
        private val module: VideoSDKRoomModule,
    ) : live.videosdk.rtc.android.listeners.RoomListener() {

        /**
         * Every event starts from base(roomId), and fill adds only the event-specific fields.
         */
        private inline fun event(name: String, fill: WritableMap.() -> Unit) {
            val params = module.base(roomId)
            params.fill()
            module.emit(name, params)
        }

        override fun onRoomJoined() = event("roomJoined") {}

        override fun onRoomLeft() = event("roomLeft") {}

        override fun onParticipantJoined(participant: Participant) = event("participantJoined") {
            putString("participantId", participant.id)
        }

        override fun onParticipantLeft(participant: Participant) = event("participantLeft") {
            putString("participantId", participant.id)
        }

        override fun onMicRequestReceived(participantId: String, listener: MicRequestListener) = event("micRequestReceived") {
            putString("participantId", participantId)
        }

        override fun onWebcamRequestReceived(participantId: String, listener: WebcamRequestListener) = event("webcamRequestReceived") {
            putString("participantId", participantId)
        }

        override fun onPubSubMessage(message: PubSubMessage) = event("pubSubMessage") {
            putMap("message", module.pubSubMessageMap(message))
        }

        /**
         * With a null error, the event carries only the message.
         */
        override fun onError(error: VideoSDKError?, message: String) = event("error") {
            error?.let {
                putInt("code", it.code)
                putString("name", it.getName())
            }
            putString("message", message)
        }
    }

}
