package live.videosdk.rtc.android

import live.videosdk.rtc.android.agent.AgentParticipant
import live.videosdk.rtc.android.agent.AgentState
import live.videosdk.rtc.android.internal.capture.CaptureFlashSequencer
import live.videosdk.rtc.android.internal.ffi.VideoSDKClient
import live.videosdk.rtc.android.internal.logging.SdkLog
import live.videosdk.rtc.android.lib.Mode
import live.videosdk.rtc.android.lib.StreamState
import live.videosdk.rtc.android.lib.VideoSDKError
import live.videosdk.rtc.android.lib.VideoSDKException
import live.videosdk.rtc.android.lib.e2ee.E2EEState
import live.videosdk.rtc.android.listeners.ParticipantEventListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * A connected peer in the room.
 *
 * Participant-scoped actions are sent to the client bound via [clientRef]. Each action is first
 * checked against [RoomStateGuard] and throws when no client is bound.
 */
open class Participant internal constructor(
    id: String,
    displayName: String,
    isLocal: Boolean,
    mode: Mode,
    metaData: JSONObject?,
) {
    private var _id: String = id
    private var _displayName: String = displayName
    private val _isLocal: Boolean = isLocal
    private var _mode: Mode = mode

    /**
     * Volatile so a metaData update is visible to readers on other threads.
     */
    @Volatile
    internal var _metaData: JSONObject? = metaData

    // Convenience ctor from an auth-grant peer JSON (id/displayName/mode/metaData).
    constructor(peer: JSONObject) : this(
        id = peer.optString("id"),
        displayName = peer.optString("displayName"),
        isLocal = false,
        mode = kotlin.runCatching {
            // valueOf needs the exact enum name. A missing or unknown "mode" (optString gives "")
            // falls back to SEND_AND_RECV.
            Mode.valueOf(peer.optString("mode"))
        }.getOrDefault(Mode.SEND_AND_RECV),
        metaData = peer.optJSONObject("metaData"),
    )

    /** Checks whether [method] may run now, waiting first for a join in flight on the guarded room. */
    private suspend fun allows(method: String): Boolean {
        // Waiting first lets the guard judge the room after an in-flight join settles, not its
        // state mid-join.
        Room.guardTarget()?.awaitJoinInFlight()
        return RoomStateGuard.allows(method)
    }

    /**
     * Captures a still frame of this participant's camera as a base64-encoded string.
     *
     * Works only on the local participant with the camera on. With a non-OFF [flash], the capture
     * runs inside a [CaptureFlashSequencer] flash sequence.
     */
    open suspend fun captureImage(width: Int = 0, height: Int = 0, flash: CaptureFlash = CaptureFlash.OFF): String? {
        if (flash == CaptureFlash.OFF) return captureUnlit(width, height)

        // With flash, the local and camera checks run here as well, so a remote participant or an
        // off camera fails before the flash sequence starts rather than inside it.
        if (!this._isLocal) throw Error("captureImage() works only on the local participant.")
        requireWebcamOn()
        // The sequencer takes its camera capture from VideoSDK's client, which may be null, while
        // the frame itself is read through clientRef in captureUnlit.
        val client = VideoSDK.clientOrNull()
        return CaptureFlashSequencer(client?.cameraCapture, VideoSDK.screenFlash)
            .withFlash { captureUnlit(width, height) }
    }

    /**
     * Emits the error on the active room, if any, and returns the exception for the caller to
     * throw.
     */
    private fun captureImageFailed(message: String): VideoSDKException {
        val err = VideoSDKError.ERROR_CAPTURE_IMAGE_FAILED
        Room.activeRoom()?.emitError(err.toJson().apply { put("message", message) })
        return VideoSDKException(err.code, err.name, message)
    }

    /** The capture without flash. See [captureImage]. */
    private suspend fun captureUnlit(width: Int, height: Int): String? {
        SdkLog.d("Compat.Participant", "captureImage(p=$_id, isLocal=$_isLocal, ${width}x$height) -> launched")
        if (!this._isLocal) throw Error("captureImage() works only on the local participant.")
        // No bound client here is reported as media not ready, not as noRoom. This path also skips
        // the allows() guard.
        val client = client() ?: throw VideoSDKException(
            VideoSDKError.ERROR_MEDIA_NOT_READY.code, VideoSDKError.ERROR_MEDIA_NOT_READY.name, "client not initialized",
        )
        requireWebcamOn()
        val pid = _id
        // The id can still be blank until adoptServerId or assignIdIfBlank fills it in.
        if (pid.isBlank()) throw captureImageFailed("participant id is blank")
        val out = client.captureImage(pid, width, height)
        // Success is {"image":"<base64>"}; a blank reply or an {"error":...} envelope is a failure.
        if (out.isBlank() || out.startsWith("{\"error")) {
            // Only the first 120 characters of the reply are logged.
            SdkLog.w("Compat.Participant", "captureImage(p=$pid) -> error: ${out.take(120)}")
            // The message comes from the envelope's "error" field. If the reply is not JSON or
            // that field is blank, the default capture-failed message is used.
            throw captureImageFailed(
                out.runCatching { JSONObject(this).optString("error") }.getOrNull()
                    ?.takeIf { it.isNotBlank() }
                    ?: VideoSDKError.ERROR_CAPTURE_IMAGE_FAILED.message,
            )
        }
        // A non-error reply that is not JSON or lacks "image" is reported as "malformed response".
        try {
            val b64 = JSONObject(out).getString("image")
            SdkLog.d("Compat.Participant", "captureImage(p=$pid) -> ok (b64 len=${b64.length})")
            return b64
        } catch (e: Exception) {
            SdkLog.w("Compat.Participant", "captureImage(p=$pid) -> malformed success envelope: ${out.take(120)}")
            throw captureImageFailed("malformed response")
        }
    }

    /**
     * Volatile because the client may be bound on one thread and read by actions on another.
     */
    @Volatile
    internal var clientRef: VideoSDKClient? = null

    /** The peer's unique identifier. */
    open val id: String get() = _id
    /** The display name for this peer. */
    open val displayName: String get() = _displayName

    // Latest video quality of this peer.
    private var _videoQuality = VideoQuality.LOW

    // Last quality actually sent to the core.
    private var _sentQuality: VideoQuality? = null

    @Volatile
    var pinState: ParticipantPinState = ParticipantPinState(false, false)
        internal set

    /**
     * The metaData attached to this participant.
     * Returns null if no metaData was provided for this participant.
     */
    open val metaData: JSONObject? get() = _metaData

    /**
     * Dispatch methods iterate a snapshot copy, so a listener may add or remove listeners during a
     * callback. Their runCatching keeps one throwing listener from stopping the rest.
     */
    private val eventListeners = mutableListOf<ParticipantEventListener>()

    /**
     * Returns true if this is the local participant.
     */
    open val isLocal: Boolean get() = _isLocal

    open val isAgent: Boolean get() = false

    // The current streams of this participant, keyed by stream id.
    private val _streams = mutableMapOf<String, RTCStream>()

    open val streams: Map<String, RTCStream> get() = _streams

    open val videoQuality: VideoQuality get() = _videoQuality

    // The mode for this Participant.
    open val mode: Mode get() = _mode

    internal fun setMode(mode: Mode) {
        SdkLog.d("Compat.Participant", "setMode(p=$_id, mode=$mode)")
        _mode = mode
    }

    /**
     * Adds an event listener for this Participant.
     */
    open fun addEventListener(listener: ParticipantEventListener) {
        SdkLog.d("Compat.Participant", "addEventListener(p=$_id) -> total=${eventListeners.size + 1}")
        // Duplicates are kept: adding the same listener twice delivers each event twice, and
        // removeEventListener drops only one occurrence.
        eventListeners.add(listener)
        // Replay streams that are already enabled to the new listener.
        for (s in _streams.values.toList()) {
            runCatching { listener.onStreamEnabled(s) }
        }
    }

    /**
     * Removes all registered event listeners for this Participant.
     */
    open fun removeAllEventListeners() {
        val total = eventListeners.size
        SdkLog.d("Compat.Participant", "removeAllEventListeners(p=$_id) -> cleared=$total")
        eventListeners.clear()
    }

    open fun removeEventListener(listener: ParticipantEventListener) {
        // The logged count is the size minus one even if the listener was not registered.
        // coerceAtLeast keeps it at 0 for an empty list.
        SdkLog.d("Compat.Participant", "removeEventListener(p=$_id) -> total=${(eventListeners.size - 1).coerceAtLeast(0)}")
        eventListeners.remove(listener)
    }

    internal open fun addStream(stream: RTCStream) {
        _streams[stream.id] = stream
    }

    /**
     * A blank or unchanged id is ignored. Replacing a non-blank id logs a warning, because the id
     * this participant was created with is then discarded.
     */
    internal fun adoptServerId(newId: String) {
        if (newId.isNotBlank() && _id != newId) {
            if (_id.isNotBlank()) {
                SdkLog.w("Compat.Participant", "local participant id $_id was not adopted by the core; using $newId")
            }
            _id = newId
        }
    }

    /**
     * A blank name keeps the current display name.
     */
    internal fun adoptServerName(name: String) {
        if (name.isNotBlank()) _displayName = name
    }

    /**
     * Unlike adoptServerId, this only fills a blank id and never overwrites one.
     */
    internal fun assignIdIfBlank(newId: String) {
        if (_id.isBlank() && newId.isNotBlank()) _id = newId
    }

    /**
     * Consumes the mic streams of this participant.
     */
    open suspend fun consumeMicStreams() {
        SdkLog.d("Compat.Participant", "consumeMicStreams(p=$_id) -> launched")
        // A false guard returns silently. A passing guard with no bound client throws instead.
        if (!allows("consumeMicStreams")) return
        (client() ?: throw noRoom("consumeMicStreams")).participantConsumeMicStreams(_id)
    }

    /**
     * Consumes the webcam streams of this participant.
     */
    open suspend fun consumeWebcamStreams() {
        SdkLog.d("Compat.Participant", "consumeWebcamStreams(p=$_id) -> launched")
        if (!allows("consumeWebcamStreams")) return
        (client() ?: throw noRoom("consumeWebcamStreams")).participantConsumeWebcamStreams(_id)
    }

    /**
     * Disables the webcam of this participant.
     */
    open suspend fun disableCam() {
        SdkLog.d("Compat.Participant", "disableCam(p=$_id) -> launched")
        if (!allows("disableCam")) return
        (client() ?: throw noRoom("disableCam")).participantDisableWebcam(_id)
    }

    /**
     * Disables the microphone of this participant.
     */
    open suspend fun disableMic() {
        SdkLog.d("Compat.Participant", "disableMic(p=$_id) -> launched")
        if (!allows("disableMic")) return
        (client() ?: throw noRoom("disableMic")).participantDisableMic(_id)
    }

    /**
     * Enables the webcam of this participant.
     */
    open suspend fun enableCam() {
        SdkLog.d("Compat.Participant", "enableCam(p=$_id) -> launched")
        if (!allows("enableCam")) return
        (client() ?: throw noRoom("enableCam")).participantEnableWebcam(_id)
    }

    /**
     * Enables the microphone of this participant.
     */
    open suspend fun enableMic() {
        SdkLog.d("Compat.Participant", "enableMic(p=$_id) -> launched")
        if (!allows("enableMic")) return
        (client() ?: throw noRoom("enableMic")).participantEnableMic(_id)
    }

    // Parses a stats reading that is either an object or an array of objects (first one taken).
    private fun firstStatsObject(raw: String?): JSONObject? {
        // Null, blank, or "[]" give null. For "[{\"a\":1},{\"a\":2}]" the result is {"a":1}. A
        // first array element that is not an object also gives null.
        val s = raw?.takeIf { it.isNotBlank() } ?: return null
        // trimStart lets leading whitespace before "[" still be read as an array.
        return if (s.trimStart().startsWith("[")) {
            val arr = JSONArray(s)
            if (arr.length() > 0) arr.optJSONObject(0) else null
        } else JSONObject(s)
    }

    /**
     * Builds the exception without throwing it, so callers write throw noRoom(...).
     */
    private fun noRoom(method: String) = VideoSDKException(
        VideoSDKError.ERROR_ACTION_PERFORMED_BEFORE_ROOM_JOINED.code,
        VideoSDKError.ERROR_ACTION_PERFORMED_BEFORE_ROOM_JOINED.name,
        "$method called before the room is joined",
    )

    /**
     * Pins this participant.
     *
     * @param pinType Whether to pin the share stream or the webcam stream (defaults to
     *   [PinType.SHARE_AND_CAM]).
     */
    open suspend fun pin(pinType: PinType = PinType.SHARE_AND_CAM) {
        SdkLog.d("Compat.Participant", "pin(p=$_id, type=$pinType) -> launched")
        if (!allows("pin")) return
        (client() ?: throw noRoom("pin")).participantPin(_id, pinType.name)
    }

    /**
     * Unpins this participant.
     *
     * @param pinType Whether to unpin the share stream or the webcam stream (defaults to
     *   [PinType.SHARE_AND_CAM]).
     */
    open suspend fun unpin(pinType: PinType = PinType.SHARE_AND_CAM) {
        SdkLog.d("Compat.Participant", "unpin(p=$_id, type=$pinType) -> launched")
        if (!allows("unpin")) return
        (client() ?: throw noRoom("unpin")).participantUnpin(_id, pinType.name)
    }

    /**
     * Removes this participant from the room.
     */
    open suspend fun remove() {
        SdkLog.d("Compat.Participant", "remove(p=$_id) -> launched")
        if (!allows("remove")) return
        (client() ?: throw noRoom("remove")).participantRemove(_id)
    }

    // Capturing an image requires the camera of the active room to be on.
    private fun requireWebcamOn() {
        val room = Room.activeRoom()
        if (room == null || !room.isCamEnabled) {
            val err = VideoSDKError.ERROR_WEBCAM_NOT_ENABLED
            throw VideoSDKException(err.code, err.name, "The camera must be on to capture an image.")
        }
    }

    private fun client(): VideoSDKClient? = clientRef

    internal open fun deleteStream(streamId: String): RTCStream? =
        _streams.remove(streamId)

    // Maps the raw state name to an AgentState (IDLE when unknown) and hands it to the agent
    // subclass, or fans it out to the listeners otherwise.
    internal fun dispatchAgentStateChanged(stateStr: String) {
        // Upper-casing maps "listening" to LISTENING. Any name with no matching AgentState becomes
        // IDLE.
        val newState = runCatching { AgentState.valueOf(stateStr.uppercase()) }.getOrDefault(AgentState.IDLE)
        SdkLog.d("Compat.Participant", "dispatch onAgentStateChanged(p=$_id, state=$newState) to ${eventListeners.size} listener(s)")
        // AgentParticipant handles the state itself. Every other participant passes it straight to
        // its listeners.
        if (this is AgentParticipant) handleAgentStateChanged(newState) else fireAgentStateChanged(newState)
    }

    // Resolves the stream by id, then by kind, else builds a stand-in stream. Unknown kinds are ignored.
    internal fun dispatchE2eeStateChanged(state: E2EEState, streamId: String, kind: String): Unit {
        val streamKind = MediaType.from(kind) ?: return
        // A stream built here is not put into _streams, so a new one is made on each such call.
        val stream = _streams[streamId] ?: _streams.values.firstOrNull { it.kind == streamKind }
            ?: RTCStream(streamId, streamKind, _id, null, _isLocal)
        val listeners = eventListeners.toList()
        SdkLog.d("Compat.Participant", "dispatch onE2EEStateChanged(p=$_id, kind=$kind, sid=$streamId, state=$state) to ${listeners.size} listener(s)")
        for (l in listeners) runCatching { l.onE2EEStateChanged(state, stream) }
    }

    internal fun dispatchStreamEnabled(stream: RTCStream): Unit {
        // The stream is stored before listeners run, so a listener reading streams already sees
        // it.
        _streams[stream.id] = stream
        val listeners = eventListeners.toList()
        SdkLog.d("Compat.Participant", "dispatch onStreamEnabled(p=$_id, kind=${stream.kind}, sid=${stream.id}) to ${listeners.size} listener(s)")
        for (l in listeners) runCatching { l.onStreamEnabled(stream) }
    }

    /**
     * Listeners are notified but the stream stays in _streams. Only deleteStream removes it.
     */
    internal fun dispatchStreamDisabled(stream: RTCStream): Unit {
        val listeners = eventListeners.toList()
        SdkLog.d("Compat.Participant", "dispatch onStreamDisabled(p=$_id, kind=${stream.kind}, sid=${stream.id}) to ${listeners.size} listener(s)")
        for (l in listeners) runCatching { l.onStreamDisabled(stream) }
    }

    internal fun dispatchStreamPaused(kind: String, reason: String) {
        val listeners = eventListeners.toList()
        SdkLog.d("Compat.Participant", "dispatch onStreamPaused(p=$_id, kind=$kind, reason=$reason) to ${listeners.size} listener(s)")
        for (l in listeners) runCatching { l.onStreamPaused(StreamKind.fromWire(kind), reason) }
    }

    internal fun dispatchStreamResumed(kind: String, reason: String) {
        val listeners = eventListeners.toList()
        SdkLog.d("Compat.Participant", "dispatch onStreamResumed(p=$_id, kind=$kind, reason=$reason) to ${listeners.size} listener(s)")
        for (l in listeners) runCatching { l.onStreamResumed(StreamKind.fromWire(kind), reason) }
    }

    // Resolves the stream by id, then by kind; does nothing when neither matches.
    internal fun dispatchStreamStateChanged(state: StreamState, streamId: String, kind: String) {
        val stream = _streams[streamId]
            ?: MediaType.from(kind)?.let { sk -> _streams.values.firstOrNull { it.kind == sk } }
            ?: return
        SdkLog.d("Compat.Participant", "dispatch onStreamStateChanged(p=$_id, state=$state, stream=${stream.id})")
        stream.dispatchStateChanged(state)
    }

    /**
     * Sets the viewport size for this participant's video.
     */
    open suspend fun setViewPort(width: Int, height: Int) {
        SdkLog.d("Compat.Participant", "setViewPort(p=$_id, ${width}x$height) -> launched")
        if (!allows("setViewPort")) return
        (client() ?: throw noRoom("setViewPort")).participantSetViewPort(_id, width, height)
    }

    internal fun dispatchMediaStatusChanged(kind: MediaType, newStatus: Boolean) {
        val listeners = eventListeners.toList()
        SdkLog.d("Compat.Participant", "dispatch onMediaStatusChanged(p=$_id, kind=$kind, on=$newStatus) to ${listeners.size} listener(s)")
        // Listeners receive this participant's id along with the kind and the new on/off status.
        for (l in listeners) runCatching { l.onMediaStatusChanged(_id, kind, newStatus) }
    }

    internal fun dispatchVideoQualityChanged(prevQuality: VideoQuality, currentQuality: VideoQuality) {
        val listeners = eventListeners.toList()
        SdkLog.d("Compat.Participant", "dispatch onVideoQualityChanged(p=$_id, $prevQuality -> $currentQuality) to ${listeners.size} listener(s)")
        for (l in listeners) runCatching { l.onVideoQualityChanged(_id, prevQuality, currentQuality) }
    }

    internal fun releaseRemoteTracks() {
        // Tracks are released but the streams stay in the map.
        for (s in _streams.values) s.releaseRemoteTrack()
    }

    fun fireAgentStateChanged(agentState: AgentState) {
        for (l in eventListeners.toList()) runCatching { l.onAgentStateChanged(agentState) }
    }

    fun fireAgentMetrics(metrics: JSONObject) {
        for (l in eventListeners.toList()) runCatching { l.onAgentMetrics(metrics) }
    }

    fun fireAgentTranscriptionReceived(transcription: TranscriptionSegment, participant: Participant) {
        for (l in eventListeners.toList()) runCatching { l.onAgentTranscriptionReceived(transcription, participant) }
    }

    // Stats getters return the core's reading, or null when no client is bound or parsing fails.
    open fun getAudioStats(): JSONObject? {
        SdkLog.d("Compat.Participant", "getAudioStats(p=$_id)")
        val client = client() ?: return null
        // Audio and share stats are reduced to one object. Any exception from the client call or
        // from parsing gives null.
        return runCatching { firstStatsObject(client.getAudioStatsSync(_id)) }.getOrNull()
    }

    open fun getVideoStats(): JSONArray? {
        SdkLog.d("Compat.Participant", "getVideoStats(p=$_id)")
        val client = client() ?: return null
        // Video and share-audio stats are returned as the whole array, and a reply that is not an
        // array gives null.
        return runCatching { JSONArray(client.getVideoStatsSync(_id)) }.getOrNull()
    }

    open fun getShareStats(): JSONObject? {
        SdkLog.d("Compat.Participant", "getShareStats(p=$_id)")
        val client = client() ?: return null
        return runCatching { firstStatsObject(client.getShareStatsSync(_id)) }.getOrNull()
    }

    open fun getShareAudioStats(): JSONArray? {
        SdkLog.d("Compat.Participant", "getShareAudioStats(p=$_id)")
        val client = client() ?: return null
        return runCatching { JSONArray(client.getShareAudioStatsSync(_id)) }.getOrNull()
    }

    open fun getTransportStats(): JSONObject? {
        SdkLog.d("Compat.Participant", "getTransportStats(p=$_id)")
        val client = client() ?: return null
        return runCatching { JSONObject(client.getTransportStatsSync(_id)) }.getOrNull()
    }

    open suspend fun stopConsumingMicStreams() {
        SdkLog.d("Compat.Participant", "stopConsumingMicStreams(p=$_id) -> launched")
        if (!allows("stopConsumingMicStreams")) return
        (client() ?: throw noRoom("stopConsumingMicStreams")).participantStopConsumingMicStreams(_id)
    }

    open suspend fun stopConsumingWebcamStreams() {
        SdkLog.d("Compat.Participant", "stopConsumingWebcamStreams(p=$_id) -> launched")
        if (!allows("stopConsumingWebcamStreams")) return
        (client() ?: throw noRoom("stopConsumingWebcamStreams")).participantStopConsumingWebcamStreams(_id)
    }

    open suspend fun setQuality(quality: VideoQuality) {
        SdkLog.d("Compat.Participant", "setQuality(p=$_id, q=$quality) -> launched")
        if (!allows("setQuality")) return
        // The cached qualities are updated only after the client call returns, so a throw leaves
        // both unchanged.
        if (!qualityRequestNeeded(quality, _sentQuality, _isLocal)) return
        (client() ?: throw noRoom("setQuality")).participantSetQuality(_id, quality.value)
        _sentQuality = quality
        _videoQuality = quality
    }

    // No-op for the local participant.
    open suspend fun setScreenShareQuality(quality: VideoQuality) {
        SdkLog.d("Compat.Participant", "setScreenShareQuality(p=$_id, q=$quality) -> launched")
        if (!allows("setScreenShareQuality")) return
        // The local check comes after allows(), so a local call still waits for an in-flight join
        // before returning.
        if (_isLocal) return
        (client() ?: throw noRoom("setScreenShareQuality")).participantSetScreenShareQuality(_id, quality.value)
    }

    private companion object {
        private const val TAG = "Compat.Participant"
    }
}

/**
 * Suppress a duplicate quality-change request. A request is only needed for a
 * remote participant when the requested quality differs from the last one sent.
 */
internal fun qualityRequestNeeded(
    requested: VideoQuality,
    lastSent: VideoQuality?,
    isLocal: Boolean,
): Boolean = !isLocal && requested != lastSent
