/*
 * Defines a room session and a top-level `runCatching` variant that lets cancellation escape.
 * `join` starts one collector that reads the native client's event flow and feeds each event to
 * `handleEvent` on the main thread. It then waits until a reported room state other than
 * CONNECTING or RECONNECTING settles the join. Public actions mostly check `RoomStateGuard` first
 * and then call the client. The mic and camera flags, the room state and the remote map are
 * updated both by those actions and by incoming events. `finishLeave` is the single teardown path
 * for manual leaves, failed joins or switches and engine-reported leaves, and the `left` flag lets
 * it run once per join. The companion tracks the room created last and the room currently joined.
 */
package live.videosdk.rtc.android

import android.content.Intent
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import live.videosdk.rtc.android.agent.AgentParticipant
import live.videosdk.rtc.android.internal.ffi.VideoSDKClient
import live.videosdk.rtc.android.internal.ffi.VideoSDKEvent
import live.videosdk.rtc.android.internal.ffi.join
import live.videosdk.rtc.android.internal.logging.SdkLog
import live.videosdk.rtc.android.internal.render.LocalPeerRegistry
import live.videosdk.rtc.android.lib.AppRTCAudioManager
import live.videosdk.rtc.android.lib.EntryDecision
import live.videosdk.rtc.android.lib.HLSState
import live.videosdk.rtc.android.lib.LeaveReason
import live.videosdk.rtc.android.lib.LiveStreamState
import live.videosdk.rtc.android.lib.Mode
import live.videosdk.rtc.android.lib.QualityLimitationState
import live.videosdk.rtc.android.lib.QualityLimitationType
import live.videosdk.rtc.android.lib.RecordingState
import live.videosdk.rtc.android.lib.RelayDecision
import live.videosdk.rtc.android.lib.RoomState
import live.videosdk.rtc.android.lib.StreamState
import live.videosdk.rtc.android.lib.VideoSDKError
import live.videosdk.rtc.android.lib.VideoSDKException
import live.videosdk.rtc.android.lib.e2ee.E2EEState
import live.videosdk.rtc.android.lib.transcription.PostTranscriptionConfig
import live.videosdk.rtc.android.lib.transcription.TranscriptionConfig
import live.videosdk.rtc.android.lib.transcription.TranscriptionState
import live.videosdk.rtc.android.lib.transcription.TranscriptionText
import live.videosdk.rtc.android.lib.transcription.TranscriptionType
import live.videosdk.rtc.android.lib.translation.TranslationState
import live.videosdk.rtc.android.lib.translation.TranslationText
import live.videosdk.rtc.android.lib.translation.TranslationType
import live.videosdk.rtc.android.listeners.AudioDeviceChangeEvent
import live.videosdk.rtc.android.listeners.MicRequestListener
import live.videosdk.rtc.android.listeners.RoomEventListener
import live.videosdk.rtc.android.listeners.VideoFrameProcessor
import live.videosdk.rtc.android.listeners.WebcamRequestListener
import live.videosdk.rtc.android.mediaDevice.FacingMode
import live.videosdk.rtc.android.model.HLSConfig
import live.videosdk.rtc.android.model.HLSUrl
import live.videosdk.rtc.android.model.LivestreamConfig
import live.videosdk.rtc.android.model.LivestreamOutput
import live.videosdk.rtc.android.model.RecordingConfig
import org.json.JSONObject
import unnamed.ModeChangeCallback

/**
 * [runCatching] repacked so a [CancellationException]
 * always escapes loudly: structured-concurrency convention is "swallow throwables,
 * re-throw cancellations".
 */
@Suppress("NOTHING_TO_INLINE", "TooGenericExceptionCaught")
inline fun <T> runCatchingCancellable(block: () -> T): Result<T> {
    // Every throwable from `block`, cancellation included, is first captured into the `Result`.
    val r = runCatching(block)
    // A captured `CancellationException` is rethrown, so a cancelled caller still stops. Any other
    // failure stays inside the returned `Result` for the caller to inspect.
    r.exceptionOrNull()?.let { if (it is CancellationException) throw it }
    return r
}

/**
 * A room session, made by [VideoSDK.createRoom]. Its actions go to the engine through the
 * client; the engine's events come back through [handleEvent] and reach the participants and
 * the room's listeners on the main thread.
 */
class Room internal constructor(
    nativeClient: VideoSDKClient,
    private val token: String,
    val roomId: String,
    name: String?,
    participantId: String?,
    private val micEnabled: Boolean,
    private val webcamEnabled: Boolean,
    private val multiStream: Boolean?,
    mode: Mode?,
    metaData: JSONObject?,
    private val signalingBaseUrl: String?,
    private val translationEnabledLanguages: String?,
    private val translationSpokenLanguages: String?,
    private val preferredProtocol: String?,
    private val customCameraVideoTrack: CustomStreamTrack?,
    private val customMicrophoneAudioTrack: CustomStreamTrack?,
    private val enableBatching: Boolean,
    private val codecSwitchEnabled: Boolean,
    private val maxResolution: MaxResolution?,
    private val defaultCamera: FacingMode,
    private val autoConsuming: Boolean,
    private val dynacast: Boolean,
) {
    /**
     * Every participant and stream this room creates gets this same client as its `clientRef`, so
     * they all talk to the engine this room joined.
     */
    internal val client: VideoSDKClient = nativeClient

    /** Listener callbacks run here, on the main thread, one event at a time. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Built from the constructor values: a null id or name becomes an empty string and a null mode
     * becomes SEND_AND_RECV. The id and name are replaced by server-assigned values when a
     * RoomJoined event carries them.
     */
    internal val localParticipantImpl: Participant = Participant(
        id = participantId.orEmpty(),
        displayName = name.orEmpty(),
        isLocal = true,
        mode = mode ?: Mode.SEND_AND_RECV,
        metaData = metaData,
    ).also { it.clientRef = nativeClient }

    /**
     * Exposes the same object as `localParticipantImpl`, not a copy.
     */
    val localParticipant: Participant get() = localParticipantImpl

    // Remote participants and agents, in join order.
    private val remotes = ConcurrentHashMap<String, Participant>()

    /** The other participants (and agents) in the room, by id. */
    val participants: Map<String, Participant> get() = remotes

    /**
     * Copy-on-write, so a listener may add or remove listeners from inside a callback while
     * `dispatchExternal` is iterating.
     */
    private val eventListeners = CopyOnWriteArrayList<RoomEventListener>()

    /** The latest state the engine reported, or null before the first report. */
    @Volatile
    internal var roomStateOrNull: RoomState? = null
        /**
         * Written only by the RoomStateChanged branch of `handleEvent` and by the posted block in
         * `finishLeave`.
         */
        private set

    /**
     * Set true after a successful unmute or mic restore and on a local audio StreamEnabled event.
     * Set false on mute, on a local audio StreamDisabled event and on leave.
     */
    @Volatile internal var micEnabledNow: Boolean = false

    /**
     * Set by `enableCam`, `restoreCam` and local video stream events. Cleared by `disableCam`, the
     * camera-failure callback, local video stream removal and leave.
     */
    @Volatile
    internal var isCamEnabled: Boolean = false
        private set

    /** Set when the share is ended while an enable is still waiting for its service. */
    @Volatile internal var shareEndRequested: Boolean = false

    /**
     * Completed in `join`'s finally block, so anyone in `awaitJoinInFlight` is released whether
     * the join connected, failed, threw or was cancelled.
     */
    @Volatile private var joinInFlight: CompletableDeferred<Unit>? = null

    /** The state a join settles in: connected, or failed or disconnected before that. */
    @Volatile private var joinOutcome: CompletableDeferred<RoomState>? = null
    /**
     * The single event collector; null before the first join and again after `finishLeave`, so
     * `join` starts a collector only when none is running.
     */
    private var eventsJob: Job? = null
    /**
     * Makes `finishLeave` run once per session and makes `handleEvent` drop all events once it is
     * set; `join` resets it.
     */
    private val left = AtomicBoolean(false)
    /**
     * Filters repeated pin-state events before they reach participants and listeners; emptied on
     * leave.
     */
    private val pinStates = PinStateDeduper()

    /** The room a switch is going to, until the engine reports it joined. */
    @Volatile private var switchingTo: String? = null

    /** Publish-subscribe messaging in this room. */
    val pubSub: PubSub = PubSub(this)

    /** The room's key-value store, shared by all participants. */
    val realtimeStore: RealtimeStore = RealtimeStore(this)

    /** True while an end-to-end encryption key provider is set. */
    val e2eeEnabled: Boolean get() = VideoSDK.getKeyProvider() != null

    /** The camera's capture settings now in use, or null while the camera is off. */
    val appliedVideoConfig: JSONObject? get() = client.appliedVideoConfig()

    /**
     * Registering at construction makes the newest room the guard's target even before it joins.
     */
    init {
        // A later construction replaces this reference.
        current = this
    }

    // ---------------------------------------------------------------- listeners

    fun addEventListener(listener: RoomEventListener) {
        // The list accepts duplicates, so a listener added twice is called twice for each event.
        eventListeners.add(listener)
    }

    fun removeEventListener(listener: RoomEventListener) {
        // Removes one occurrence of the listener.
        eventListeners.remove(listener)
    }

    fun removeAllEventListeners() {
        eventListeners.clear()
    }

    fun setAudioDeviceChangeListener(listener: AudioDeviceChangeEvent?) {
        // Goes to the SDK-wide setting, not just this room.
        VideoSDK.setAudioDeviceChangeListener(listener)
    }

    /** Runs [event] on every listener; one that throws does not stop the others. */
    internal fun dispatchExternal(event: (RoomEventListener) -> Unit) {
        // Iterates a snapshot of the list taken when the loop starts.
        for (l in eventListeners) {
            // Any throwable from one listener is logged as a warning and the loop moves on to the
            // next.
            runCatching { event(l) }.onFailure { SdkLog.w(TAG, "listener threw", it) }
        }
    }

    internal fun emitError(error: JSONObject) {
        // The engine's error JSON is mapped to a `VideoSDKError` before it reaches the listeners.
        val e = VideoSDKError.fromJson(error)
        dispatchExternal { it.onError(e) }
    }

    // ---------------------------------------------------------------- lifecycle

    suspend fun join() {
        SdkLog.d(TAG, "join(room=$roomId, mic=$micEnabled, cam=$webcamEnabled)")
        // Becomes the active room as soon as the join starts, before the engine reports a
        // connection.
        active = this
        // Cleared so a room left earlier can join again and its teardown can run again.
        left.set(false)
        // A fresh deferred is made for each attempt, so a waiter from an older attempt is never
        // confused with this one.
        val inFlight = CompletableDeferred<Unit>()
        joinInFlight = inFlight
        // Completed either by the first settled RoomStateChanged event or by `finishLeave` with
        // DISCONNECTED, whichever comes first.
        val outcome = CompletableDeferred<RoomState>()
        joinOutcome = outcome
        try {
            // A collector left over from an earlier join of this room is reused rather than
            // doubled.
            if (eventsJob == null) {
                // Taken off the engine's flow on a background thread and queued for the main
                // thread, so a busy main thread never holds the engine's other events back.
                eventsJob = scope.launch {
                    // The unlimited buffer means the engine's flow is never suspended by slow
                    // listeners. A single collector keeps events in their arrival order.
                    client.events.buffer(Channel.UNLIMITED).flowOn(Dispatchers.Default).collect(EventCollector(this@Room))
                }
            }
            // When the engine reports the mic capture lost, the mic is disabled through the same
            // action path as other posted actions.
            client.onMicCaptureLost = {
                launchAction { with(DisableMicAction(this@Room)) { invoke() } }
            }
            // A camera failure turns the camera flag off and reports the failure to listeners as
            // an error.
            client.onCameraFailure = { error ->
                isCamEnabled = false
                emitError(error.toJson())
            }
            // Media from a custom track is published with that track once joined; the rest the
            // engine publishes with the join itself.
            val joinMic = micEnabled && customMicrophoneAudioTrack == null
            // For example, webcam requested together with a custom camera track gives `joinCam`
            // false, and the camera is started by `enableCam(track)` after the connection.
            val joinCam = webcamEnabled && customCameraVideoTrack == null
            // A failed native join tears the session down with JOIN_ROOM_FAILED, which also
            // notifies listeners. The exception is then rethrown to the caller.
            client.join(
                roomId,
                localParticipantImpl.displayName,
                joinMic,
                joinCam,
                token,
                joinConfig().toString(),
            ).getOrElse { e ->
                finishLeave(LeaveReason.JOIN_ROOM_FAILED)
                throw e
            }
            // Set once the native join call returns, before the room is known to be connected.
            Singleton.isUserInRoom = true
            // Registers the local id so local rendering can tell the local peer apart; it is
            // cleared in `finishLeave`.
            LocalPeerRegistry.set(localParticipantImpl.id)
            // The join is in flight until the engine reports the room connected, or not.
            if (outcome.await() != RoomState.CONNECTED) {
                // Any settled state other than CONNECTED ends the session, and `join` then returns
                // without throwing. If the teardown already ran and produced that DISCONNECTED,
                // this second call does nothing.
                finishLeave(LeaveReason.JOIN_ROOM_FAILED)
                return
            }
            // Network watching and audio playback start only once the room is connected.
            VideoSDK.startNetworkWatch()
            client.startPlayback()
            // The local capture feeding what the join published starts here.
            if (joinMic) client.restoreMic().onSuccess { micEnabledNow = true }
            // An empty config asks for the camera restore with no rebuilt settings.
            if (joinCam) restoreCam(JSONObject())
            // Custom-track failures are logged, not thrown, so the join itself still succeeds.
            // Cancellation still propagates through `runCatchingCancellable`.
            if (micEnabled && customMicrophoneAudioTrack != null) runCatchingCancellable { unmuteMic(customMicrophoneAudioTrack) }
                .onFailure { SdkLog.w(TAG, "join: mic not started", it) }
            if (webcamEnabled && customCameraVideoTrack != null) runCatchingCancellable { enableCam(customCameraVideoTrack) }
                .onFailure { SdkLog.w(TAG, "join: camera not started", it) }
        } finally {
            // Runs on every exit path, so `awaitJoinInFlight` never waits for a join that is no
            // longer running.
            inFlight.complete(Unit)
            joinInFlight = null
        }
    }

    /** The join's settings beyond the native join's own arguments; unset ones are left out. */
    private fun joinConfig(): JSONObject = JSONObject().apply {
        // An empty id becomes null, and `JSONObject.put` with a null value removes the key, so
        // unset options are left out of the config.
        put("participantId", localParticipantImpl.id.ifEmpty { null })
        put("mode", localParticipantImpl.mode.name)
        put("metaData", localParticipantImpl.metaData)
        // A null `multiStream` leaves the key out, letting the engine choose.
        put("multiStream", multiStream)
        put("signalingBaseUrl", signalingBaseUrl)
        put("translationLanguage", translationEnabledLanguages)
        put("speakingLanguage", translationSpokenLanguages)
        put("preferredProtocol", preferredProtocol)
        put("enableBatching", enableBatching)
        put("codecSwitchEnabled", codecSwitchEnabled)
        // Only set when a maximum resolution was given.
        put("maxResolution", maxResolution?.name)
        // Always present, since a default camera is always supplied.
        put("defaultCamera", defaultCamera.name)
        put("autoConsume", autoConsuming)
        put("dynacast", dynacast)
    }

    /** Waits for a join that is under way, so a guard judges the room after it. */
    internal suspend fun awaitJoinInFlight() {
        // Returns at once when no join is under way.
        joinInFlight?.await()
    }

    suspend fun leave() {
        SdkLog.d(TAG, "leave(room=$roomId)")
        // The leave is skipped entirely when the guard rejects the last reported state, so no
        // teardown runs either.
        if (!RoomStateGuard.allowsLeave(roomStateOrNull)) return
        // A failed native leave is only logged; local teardown still follows.
        runCatchingCancellable { client.leave() }.onFailure { SdkLog.w(TAG, "leave failed", it) }
        // Because `left` is now set, a later RoomLeft event from the engine for this session is
        // dropped.
        finishLeave(LeaveReason.MANUAL_LEAVE_CALLED)
    }

    suspend fun end() {
        SdkLog.d(TAG, "end(room=$roomId)")
        // Ending asks the engine to end the room; this method itself runs no local teardown.
        if (!RoomStateGuard.allows("end")) return
        client.endRoom()
    }

    /** Releases what the session holds and tells the listeners once, whatever ended it. */
    private suspend fun finishLeave(reason: LeaveReason) {
        // Only the first of manual leave, a failed join or switch, and an engine RoomLeft event
        // gets past this point.
        if (!left.compareAndSet(false, true)) return
        // Wakes a join still waiting for its outcome, so `join` sees DISCONNECTED and returns.
        joinOutcome?.complete(RoomState.DISCONNECTED)
        // Release failures are ignored so the remaining teardown steps still run.
        runCatchingCancellable { client.releaseLocalCapture() }
        client.stopPlayback()
        // Stops the screen-share service if an app context exists; a failure to stop it is
        // swallowed.
        VideoSDK.appContextOrNull()?.let { runCatching { ScreenShareService.stop(it) } }
        VideoSDK.stopNetworkWatch()
        VideoSDK.clearParticipantKeys()
        VideoSDK.clearCapturedVideoDevice()
        // Remote tracks held by the local participant and by every remote are released before the
        // session state is reset.
        localParticipantImpl.releaseRemoteTracks()
        remotes.values.forEach { it.releaseRemoteTracks() }
        pinStates.clear()
        micEnabledNow = false
        isCamEnabled = false
        Singleton.isUserInRoom = false
        LocalPeerRegistry.clear()
        // The active room is cleared only if it is still this one, so a newer room that already
        // became active is left alone.
        if (active === this) active = null
        // Listener calls are posted to the main-thread scope. DISCONNECTED is reported only if it
        // was not already the last reported state, and `onRoomLeft` always follows it.
        scope.launch {
            if (roomStateOrNull != RoomState.DISCONNECTED) {
                roomStateOrNull = RoomState.DISCONNECTED
                dispatchExternal { it.onRoomStateChanged(RoomState.DISCONNECTED) }
            }
            dispatchExternal { it.onRoomLeft(reason) }
        }
        // The session is over: this room stops taking the engine's events, which the next room
        // will have.
        eventsJob?.cancel()
        // Cleared so the next `join` starts a new collector.
        eventsJob = null
    }

    suspend fun switchTo(roomId: String, token: String? = null) {
        SdkLog.d(TAG, "switchTo($roomId)")
        if (!RoomStateGuard.allows("switchTo")) return
        // Remembered so the next RoomJoined event is treated as the end of a switch.
        switchingTo = roomId
        // Without a new token the room's original token is reused, and the local participant keeps
        // its current mode.
        runCatchingCancellable { client.switchTo(roomId, token ?: this.token, localParticipantImpl.mode.name) }
            .onFailure {
                // A failed switch ends the whole session with SWITCH_ROOM_FAILED, and the failure
                // is rethrown.
                finishLeave(LeaveReason.SWITCH_ROOM_FAILED)
                throw it
            }
    }

    suspend fun changeMode(mode: Mode) {
        if (!RoomStateGuard.allows("changeMode")) return
        client.changeMode(mode.name)
    }

    suspend fun changeTranslationLanguage(language: String) {
        if (!RoomStateGuard.allows("changeTranslationLanguage")) return
        client.changeTranslationLanguage(language)
    }

    // ---------------------------------------------------------------- microphone and camera

    suspend fun unmuteMic(track: CustomStreamTrack? = null) {
        if (!RoomStateGuard.allows("unmuteMic")) return
        // On failure the exception propagates and the mic flag keeps its old value.
        client.enableMic(track).getOrThrow()
        micEnabledNow = true
    }

    suspend fun muteMic() {
        if (!RoomStateGuard.allows("muteMic")) return
        // The flag is cleared whatever the client call returns.
        client.disableMic()
        micEnabledNow = false
    }

    /** Switches the audio route; [deviceId] is a route name as [VideoSDK.getMics] lists them. */
    suspend fun changeMic(deviceId: String) {
        if (!RoomStateGuard.allows("changeMic")) return
        // The name must match an `AudioDevice` constant exactly, case included. Any other name is
        // turned into an invalid-parameter exception.
        val device = runCatching { AppRTCAudioManager.AudioDevice.valueOf(deviceId) }
            .getOrElse { throw invalidParameter("Unknown microphone \"$deviceId\".") }
        VideoSDK.applyAudioDevice(device)
    }

    /** Re-publishes the microphone from [track]. */
    suspend fun changeMic(track: CustomStreamTrack) {
        if (!RoomStateGuard.allows("changeMic")) return
        // The action runs first, then `unmuteMic` publishes from the custom track and checks the
        // guard again.
        ChangeMicAction(this)()
        unmuteMic(track)
    }

    /** Re-publishes the device microphone. */
    suspend fun changeMic() {
        if (!RoomStateGuard.allows("changeMic")) return
        ChangeMicAction(this)()
        unmuteMic()
    }

    suspend fun enableCam(track: CustomStreamTrack? = null) {
        if (!RoomStateGuard.allows("enableCam")) return
        val result = if (track != null) {
            // A custom track supplies its own size, frame rate, facing mode and camera id.
            client.enableWebcam(track.width, track.height, track.frameRate, track.facingMode.name, track.cameraId, track)
        } else {
            // The capture settings come from the room's profile, and any missing profile value is
            // passed as null.
            val profile = cameraProfile()
            client.enableWebcam(
                profile?.optInt("width"),
                profile?.optInt("height"),
                profile?.optInt("frameRate"),
                (VideoSDK.getSelectedVideoDevice()?.facingMode ?: defaultCamera).name,
                VideoSDK.getSelectedVideoDevice()?.deviceId,
            )
        }
        // The camera flag changes only after a successful enable; a failure throws first.
        result.getOrThrow()
        isCamEnabled = true
    }

    /** The capture profile the room's camera uses: [maxResolution] caps it at SD. */
    private fun cameraProfile(): JSONObject? = Config.getVideoProfiles().optJSONObject(
        if (maxResolution == MaxResolution.sd) "h480p_w640p" else "h720p_w1280p",
    )

    /** Starts the camera capture for a webcam the engine already publishes. */
    private suspend fun restoreCam(rebuiltConfig: JSONObject) {
        // Uses the same profile and device choice as `enableCam`. A failed restore is only logged
        // and leaves the camera flag unchanged.
        val profile = cameraProfile()
        client.restoreWebcam(
            profile?.optInt("width"),
            profile?.optInt("height"),
            profile?.optInt("frameRate"),
            (VideoSDK.getSelectedVideoDevice()?.facingMode ?: defaultCamera).name,
            VideoSDK.getSelectedVideoDevice()?.deviceId,
            rebuiltConfig,
        ).onSuccess { isCamEnabled = true }
            .onFailure { SdkLog.w(TAG, "camera not restored", it) }
    }

    suspend fun disableCam() {
        if (!RoomStateGuard.allows("disableCam")) return
        // The flag is cleared whatever the client call returns.
        client.disableWebcam()
        isCamEnabled = false
    }

    /** Switches to the other-facing camera. */
    suspend fun changeCam() {
        if (!RoomStateGuard.allows("changeCam")) return
        client.switchCamera()
    }

    suspend fun changeCam(deviceId: String) {
        if (!RoomStateGuard.allows("changeCam")) return
        client.switchCameraToDevice(deviceId)
    }

    /** Re-publishes the camera from [track]. */
    suspend fun changeCam(track: CustomStreamTrack) {
        if (!RoomStateGuard.allows("changeCam")) return
        // The camera is stopped before the new track is published; if `enableCam` then throws, the
        // camera stays off.
        client.disableWebcam()
        enableCam(track)
    }

    suspend fun setWebcamQuality(quality: VideoQuality) {
        if (!RoomStateGuard.allows("setWebcamQuality")) return
        // The engine receives the quality's spatial layer rather than the enum itself.
        client.setWebcamQuality(quality.spatialLayer)
    }

    internal fun recordCapturedVideoDevice(deviceId: String, facingMode: String) {
        // Only logs the change; no room state is updated.
        SdkLog.d(TAG, "camera now $deviceId ($facingMode)")
    }

    fun setVideoProcessor(processor: VideoFrameProcessor?) {
        // Stored SDK-wide, so the processor is not limited to this room.
        VideoSDK.videoFrameProcessor = processor
    }

    fun removeVideoProcessor() {
        VideoSDK.videoFrameProcessor = null
    }

    // ---------------------------------------------------------------- screen share

    /** Shares the screen that [track]'s consent intent grants, with the track's settings. */
    suspend fun enableScreenShare(track: CustomStreamTrack) {
        if (!RoomStateGuard.allows("enableScreenShare")) return
        // Without a consent intent nothing is started and an invalid-parameter exception is
        // thrown.
        val data = track.screenShareIntent ?: throw invalidParameter("The track carries no screen-capture consent.")
        // Resets any earlier end request, so a previous disable does not abort this new start when
        // `StartScreenShareBlock` rechecks the flag after its wait.
        shareEndRequested = false
        // A track without its own encoder config falls back to the default screen-share profile
        // name.
        StartScreenShareBlock(
            track.withAudio,
            track.encoderConfig ?: Config.DEFAULT_SCREEN_SHARE_PROFILE,
            track.multiStream,
            track.width,
            track.height,
            this,
            data,
        )()
    }

    /** Shares the screen that the consent [data] grants, at the default profile. */
    suspend fun enableScreenShare(data: Intent, withAudio: Boolean = false) {
        if (!RoomStateGuard.allows("enableScreenShare")) return
        // Width and height come from the default profile; a missing profile gives 0 for both.
        val profile = Config.getScreenShareProfiles().optJSONObject(Config.DEFAULT_SCREEN_SHARE_PROFILE)
        shareEndRequested = false
        StartScreenShareBlock(
            withAudio,
            Config.DEFAULT_SCREEN_SHARE_PROFILE,
            multiStream ?: false,
            profile?.optInt("width") ?: 0,
            profile?.optInt("height") ?: 0,
            this,
            data,
        )()
    }

    suspend fun disableScreenShare() {
        if (!RoomStateGuard.allows("disableScreenShare")) return
        // Set before stopping, so a start still waiting for its service sees it and aborts instead
        // of opening a capture.
        shareEndRequested = true
        stopScreenShare()
    }

    internal suspend fun stopScreenShare() {
        // A failure to stop system audio capture is ignored, so the share is still disabled.
        runCatchingCancellable { client.stopSystemAudioCapture() }
        try {
            client.disableScreenShare()
        } finally {
            // The service is stopped even when `disableScreenShare` throws; the exception then
            // still propagates.
            VideoSDK.appContextOrNull()?.let { runCatching { ScreenShareService.stop(it) } }
        }
    }

    /** The projection stopped or the app's task went away: the share ends without the app asking. */
    internal fun endScreenShareExternally() {
        // Marking the end first stops any start that is still waiting. The stop itself is posted
        // to the main-thread scope.
        shareEndRequested = true
        scope.launch { with(StopScreenShareAction(this@Room)) { invoke() } }
    }

    // ---------------------------------------------------------------- streams

    suspend fun pauseAllStreams(kind: StreamKind? = null) {
        if (!RoomStateGuard.allows("pauseAllStreams")) return
        // With no kind given, every stream kind is paused through the "all" wire value.
        client.pauseAllStreams(kind?.value ?: ALL_KINDS)
    }

    suspend fun resumeAllStreams(kind: StreamKind? = null) {
        if (!RoomStateGuard.allows("resumeAllStreams")) return
        client.resumeAllStreams(kind?.value ?: ALL_KINDS)
    }

    suspend fun enableAdaptiveSubscription() {
        if (!RoomStateGuard.allows("enableAdaptiveSubscription")) return
        client.enableAdaptiveSubscription()
    }

    suspend fun disableAdaptiveSubscription() {
        if (!RoomStateGuard.allows("disableAdaptiveSubscription")) return
        client.disableAdaptiveSubscription()
    }

    // ---------------------------------------------------------------- data

    suspend fun send(text: String, reliable: Boolean = true) {
        if (!RoomStateGuard.allows("send")) return
        // Text goes with a null byte payload; the byte variant below passes a null text instead.
        client.send(text, null, reliable)
    }

    suspend fun send(bytes: ByteArray, reliable: Boolean = true) {
        if (!RoomStateGuard.allows("send")) return
        client.send(null, bytes, reliable)
    }

    suspend fun fetchBase64File(url: String, token: String): String =
        withContext(Dispatchers.IO) { with(FetchBase64FileAction(url, token)) { invoke() } }

    suspend fun uploadBase64File(base64Data: String, token: String, fileName: String): String =
        withContext(Dispatchers.IO) { UploadBase64FileBlock(base64Data, token, fileName)() }

    // ---------------------------------------------------------------- recording and streaming

    suspend fun startRecording(
        webhookUrl: String? = null,
        awsDirPath: String? = null,
        config: RecordingConfig? = null,
        transcription: PostTranscriptionConfig? = null,
    ) {
        if (!RoomStateGuard.allows("startRecording")) return
        // Each optional config is serialized to a JSON string, and an absent one is passed as
        // null.
        client.startRecording(webhookUrl, awsDirPath, config?.toJson()?.toString(), transcription?.toJson()?.toString())
    }

    suspend fun stopRecording() {
        if (!RoomStateGuard.allows("stopRecording")) return
        client.stopRecording()
    }

    suspend fun startHLS(config: HLSConfig? = null, transcription: PostTranscriptionConfig? = null) {
        if (!RoomStateGuard.allows("startHLS")) return
        client.startHls(config?.toJson()?.toString(), transcription?.toJson()?.toString())
    }

    suspend fun stopHLS() {
        if (!RoomStateGuard.allows("stopHLS")) return
        client.stopHls()
    }

    suspend fun startLivestream(outputs: List<LivestreamOutput>, config: LivestreamConfig? = null) {
        if (!RoomStateGuard.allows("startLivestream")) return
        // Each output is reduced to a pair of its URL and stream key.
        client.startLivestream(outputs.map { it.url to it.streamKey }, config?.toJson()?.toString())
    }

    suspend fun stopLivestream() {
        if (!RoomStateGuard.allows("stopLivestream")) return
        client.stopLivestream()
    }

    suspend fun startTranscription(config: TranscriptionConfig) {
        if (!RoomStateGuard.allows("startTranscription")) return
        client.startTranscription(config.toJson().toString())
    }

    suspend fun stopTranscription() {
        if (!RoomStateGuard.allows("stopTranscription")) return
        client.stopTranscription()
    }

    suspend fun startTranslation(config: JSONObject? = null) {
        if (!RoomStateGuard.allows("startTranslation")) return
        client.startTranslation(config?.toString())
    }

    suspend fun stopTranslation() {
        if (!RoomStateGuard.allows("stopTranslation")) return
        client.stopTranslation()
    }

    suspend fun startWhiteboard() {
        if (!RoomStateGuard.allows("startWhiteboard")) return
        client.startWhiteboard()
    }

    suspend fun stopWhiteboard() {
        if (!RoomStateGuard.allows("stopWhiteboard")) return
        client.stopWhiteboard()
    }

    suspend fun requestMediaRelay(destinationRoomId: String, token: String? = null, userKinds: List<StreamKind>? = null) {
        if (!RoomStateGuard.allows("requestMediaRelay")) return
        client.requestMediaRelay(
            destinationRoomId,
            token ?: this.token,
            (userKinds ?: StreamKind.entries).map { it.value },
        )
    }

    suspend fun stopMediaRelay(destinationRoomId: String) {
        if (!RoomStateGuard.allows("stopMediaRelay")) return
        client.stopMediaRelay(destinationRoomId)
    }

    // ---------------------------------------------------------------- events

    /** Runs [block] in the room's scope unless the room was left meanwhile. */
    internal fun launchAction(block: suspend CoroutineScope.() -> Unit) {
        // The block runs inside `LaunchActionRunner` on the room's main-thread scope.
        scope.launch { with(LaunchActionRunner(block)) { invoke() } }
    }

    private fun participant(id: String?): Participant? = when {
        // A null or empty id never matches, which matters before the local participant gets its
        // server id and its id is still empty.
        id.isNullOrEmpty() -> null
        id == localParticipantImpl.id -> localParticipantImpl
        else -> remotes[id]
    }

    /** Dispatches one engine event to the participants and the listeners. */
    internal suspend fun handleEvent(event: VideoSDKEvent) {
        // After the session ended no event is this room's any more.
        if (left.get()) return
        when (event) {
            is VideoSDKEvent.RoomJoined -> {
                // Marks the user in the room again, which also covers the end of a switch.
                Singleton.isUserInRoom = true
                // The server's id and name replace the locally supplied ones when present.
                event.localParticipantId?.let { localParticipantImpl.adoptServerId(it) }
                event.localParticipantName?.let { localParticipantImpl.adoptServerName(it) }
                LocalPeerRegistry.set(localParticipantImpl.id)
                // A switch leaves the old room's participants behind; the engine announces the new room's.
                val switchRoomId = switchingTo?.also {
                    switchingTo = null
                    remotes.values.forEach { it.releaseRemoteTracks() }
                    remotes.clear()
                }
                dispatchExternal { it.onRoomJoined(switchRoomId) }
            }
            is VideoSDKEvent.RoomLeft -> finishLeave(event.reason)
            is VideoSDKEvent.RoomStateChanged -> {
                // Unrecognised state strings are dropped.
                val state = runCatching { RoomState.valueOf(event.state) }.getOrNull() ?: return
                // Repeats of the current state are dropped, so listeners see each change once.
                if (state == roomStateOrNull) return
                roomStateOrNull = state
                dispatchExternal { it.onRoomStateChanged(state) }
                // CONNECTING and RECONNECTING leave a waiting join pending; CONNECTED, FAILED or
                // DISCONNECTED complete it. Later completions are ignored, since a deferred
                // completes only once.
                if (state != RoomState.CONNECTING && state != RoomState.RECONNECTING) joinOutcome?.complete(state)
            }
            is VideoSDKEvent.ParticipantJoined -> {
                // A peer already known, local or remote, is not added or announced a second time.
                if (participant(event.peerId) != null) return
                // The event's fields are packed into JSON because that is what the `Participant`
                // constructor takes.
                val peer = JSONObject().put("id", event.peerId).put("displayName", event.displayName)
                    .put("mode", event.mode).put("metaData", event.metaData)
                val p = Participant(peer).also { it.clientRef = client }
                remotes[p.id] = p
                dispatchExternal { it.onParticipantJoined(p) }
            }
            is VideoSDKEvent.AgentJoined -> {
                if (participant(event.peerId) != null) return
                val peer = JSONObject().put("id", event.peerId).put("displayName", event.displayName)
                    .put("mode", event.mode).put("metaData", event.metaData)
                // Agents are kept in the same map as other participants and announced through the
                // same listener call.
                val p = AgentParticipant(peer, event.peerId).also { it.clientRef = client }
                remotes[p.id] = p
                dispatchExternal { it.onParticipantJoined(p) }
            }
            is VideoSDKEvent.ParticipantLeft -> participantLeft(event.peerId, event.reason)
            is VideoSDKEvent.AgentLeft -> participantLeft(event.peerId, LeaveReason.UNKNOWN)
            is VideoSDKEvent.ParticipantModeChanged -> {
                // An unknown mode is dropped. Listeners are still told when the peer itself is not
                // known.
                val mode = runCatching { Mode.valueOf(event.mode) }.getOrNull() ?: return
                participant(event.peerId)?.setMode(mode)
                dispatchExternal { it.onParticipantModeChanged(event.peerId, mode) }
            }
            is VideoSDKEvent.AgentStateChanged -> participant(event.peerId)?.dispatchAgentStateChanged(event.state)
            is VideoSDKEvent.AgentTranscript -> {
                // Transcripts for ids that are not agents are dropped.
                val agent = participant(event.participantId) as? AgentParticipant ?: return
                val segment = TranscriptionSegment.fromJSON(JSONObject(event.rawJson))
                agent.handleTranscriptionReceived(segment, agent)
            }
            is VideoSDKEvent.AgentMetrics -> {
                val json = JSONObject(event.rawJson)
                // The id is read from "participantId", falling back to "peerId" when that key is
                // missing or empty.
                val agent = participant(json.optString("participantId").ifEmpty { json.optString("peerId") })
                    as? AgentParticipant ?: return
                agent.handleAgentMetrics(json)
            }
            is VideoSDKEvent.StreamEnabled -> {
                // Streams for unknown peers or unknown media kinds are ignored.
                val p = participant(event.peerId) ?: return
                val kind = MediaType.from(event.kind) ?: return
                val stream = RTCStream(event.streamId, kind, p.id, event.consumerId, p.isLocal)
                stream.clientRef = client
                p.dispatchStreamEnabled(stream)
                // Local streams keep the camera and mic flags in step with what the engine
                // actually publishes.
                if (p.isLocal && kind == MediaType.VIDEO) isCamEnabled = true
                if (p.isLocal && kind == MediaType.AUDIO) micEnabledNow = true
            }
            is VideoSDKEvent.StreamDisabled -> {
                val p = participant(event.peerId) ?: return
                // If the stream id is not found, the first stream of the same kind is removed
                // instead. If neither exists, the event is dropped.
                val stream = p.deleteStream(event.streamId)
                    ?: p.streams.values.firstOrNull { it.kind.value == event.kind }?.let { p.deleteStream(it.id) }
                    ?: return
                stream.releaseRemoteTrack()
                p.dispatchStreamDisabled(stream)
                if (p.isLocal && stream.kind == MediaType.VIDEO) isCamEnabled = false
                if (p.isLocal && stream.kind == MediaType.AUDIO) micEnabledNow = false
            }
            is VideoSDKEvent.StreamStateChanged -> {
                // Unknown stream states are dropped.
                val state = runCatching { StreamState.valueOf(event.state) }.getOrNull() ?: return
                participant(event.peerId)?.dispatchStreamStateChanged(state, event.streamId, event.kind)
            }
            is VideoSDKEvent.MediaStatusChanged -> {
                val kind = MediaType.from(event.kind) ?: return
                participant(event.peerId)?.dispatchMediaStatusChanged(kind, event.enabled)
            }
            is VideoSDKEvent.StreamPaused -> participant(event.peerId)?.dispatchStreamPaused(event.kind, event.reason)
            is VideoSDKEvent.StreamResumed -> participant(event.peerId)?.dispatchStreamResumed(event.kind, event.reason)
            is VideoSDKEvent.PausedAllStreams -> {
                // The wire kind is converted once and passed to every listener.
                val kind = StreamKind.fromWire(event.kind)
                dispatchExternal { it.onPausedAllStreams(kind) }
            }
            is VideoSDKEvent.ResumedAllStreams -> {
                val kind = StreamKind.fromWire(event.kind)
                dispatchExternal { it.onResumedAllStreams(kind) }
            }
            is VideoSDKEvent.VideoQualityChanged -> {
                // Both qualities must parse, or the event is dropped. A quality matches on its
                // wire value or on its name, ignoring case.
                val prev = videoQualityOf(event.prevQuality) ?: return
                val current = videoQualityOf(event.currentQuality) ?: return
                participant(event.peerId)?.dispatchVideoQualityChanged(prev, current)
            }
            is VideoSDKEvent.E2eeStateChanged -> {
                // Unknown encryption states are dropped.
                val state = runCatching { E2EEState.valueOf(event.state) }.getOrNull() ?: return
                participant(event.peerId)?.dispatchE2eeStateChanged(state, event.streamId, event.kind)
            }
            is VideoSDKEvent.EntryRequested -> {
                // Each callback posts the matching entry decision for the requesting peer through
                // `respondEntry`.
                val allow = ModeChangeCallback { respondEntry(event.peerId, EntryDecision.ALLOWED) }
                val deny = ModeChangeCallback { respondEntry(event.peerId, EntryDecision.DENIED) }
                dispatchExternal { it.onEntryRequested(event.peerId, event.name, allow, deny) }
            }
            is VideoSDKEvent.EntryResponded -> {
                val decision = EntryDecision.fromWire(event.decision)
                dispatchExternal { it.onEntryResponded(event.peerId, decision) }
            }
            is VideoSDKEvent.MicRequested -> {
                val listener = object : MicRequestListener {
                    // Accepting turns the local mic on through `EnableMicAction`; rejecting does
                    // nothing locally.
                    override fun accept() = launchAction { with(EnableMicAction(this@Room)) { invoke() } }
                    override fun reject() {}
                }
                dispatchExternal { it.onMicRequested(event.participantId, listener) }
            }
            is VideoSDKEvent.WebcamRequested -> {
                val listener = object : WebcamRequestListener {
                    // Accepting turns the local camera on through `EnableCamAction`; rejecting
                    // does nothing locally.
                    override fun accept() = launchAction { with(EnableCamAction(this@Room)) { invoke() } }
                    override fun reject() {}
                }
                dispatchExternal { it.onWebcamRequested(event.participantId, listener) }
            }
            is VideoSDKEvent.PresenterChanged -> dispatchExternal { it.onPresenterChanged(event.presenterId) }
            is VideoSDKEvent.SpeakerChanged -> dispatchExternal { it.onSpeakerChanged(event.activeSpeakerId) }
            is VideoSDKEvent.PinStateChanged -> {
                // Pin events the deduper rejects are dropped before any state is touched.
                if (!pinStates.accept(event.peerId, event.cam, event.share, event.pinnedBy)) return
                val state = ParticipantPinState(event.cam, event.share)
                // The pin state is stored on the participant when known; listeners are notified
                // either way.
                participant(event.peerId)?.pinState = state
                dispatchExternal { it.onPinStateChanged(event.peerId, state, event.pinnedBy) }
            }
            is VideoSDKEvent.QualityLimitation -> {
                // Both strings are uppercased before matching, so wire values in any case map to
                // the enum names.
                val type = runCatching { QualityLimitationType.valueOf(event.type.uppercase()) }.getOrNull() ?: return
                val state = runCatching { QualityLimitationState.valueOf(event.state.uppercase()) }.getOrNull() ?: return
                dispatchExternal { it.onQualityLimitation(type, state, event.timestamp) }
            }
            is VideoSDKEvent.CodecChanged -> {
                // Only the current codec is required; the unsupported and previous codecs and the
                // causing participant may be null.
                val current = codecOf(event.currentCodec) ?: return
                val info = CodecChangeInfo(
                    codecOf(event.unsupportedCodec), current, codecOf(event.previousCodec), event.kind,
                    participant(event.causedBy),
                )
                dispatchExternal { it.onCodecChanged(info) }
            }
            is VideoSDKEvent.DataMessage -> {
                // Only a reliability string equal to "RELIABLE", ignoring case, marks the message
                // reliable; any other value counts as unreliable.
                val message = DataMessage(
                    event.from, event.text, event.binary, event.isBinary,
                    event.reliability.equals("RELIABLE", ignoreCase = true), event.timestamp,
                )
                dispatchExternal { it.onDataReceived(message) }
            }
            is VideoSDKEvent.ErrorEvent -> emitError(event.toPublicJson())
            is VideoSDKEvent.RecordingStarted -> dispatchExternal { it.onRecordingStarted() }
            is VideoSDKEvent.RecordingStopped -> dispatchExternal { it.onRecordingStopped() }
            is VideoSDKEvent.RecordingStateChanged -> {
                // Unknown recording statuses are dropped.
                val state = RecordingState.from(event.status) ?: return
                dispatchExternal { it.onRecordingStateChanged(state) }
            }
            is VideoSDKEvent.HlsStarted, is VideoSDKEvent.HlsStopped -> Unit
            is VideoSDKEvent.HlsStateChanged -> {
                // Unknown HLS statuses are dropped; both URLs are passed through as the event
                // gives them.
                val state = HLSState.from(event.status) ?: return
                val urls = HLSUrl(event.playableUrl, event.livestreamUrl)
                dispatchExternal { it.onHlsStateChanged(state, urls) }
            }
            is VideoSDKEvent.LivestreamStarted -> dispatchExternal { it.onLivestreamStarted() }
            is VideoSDKEvent.LivestreamStopped -> dispatchExternal { it.onLivestreamStopped() }
            is VideoSDKEvent.LivestreamStateChanged -> {
                val state = LiveStreamState.from(event.status) ?: return
                dispatchExternal { it.onLivestreamStateChanged(state) }
            }
            is VideoSDKEvent.WhiteboardStateChanged -> when (event.status.removePrefix("WHITEBOARD_")) {
                "STARTED" -> dispatchExternal { it.onWhiteboardStarted(event.playableUrl.orEmpty()) }
                "STOPPED" -> dispatchExternal { it.onWhiteboardStopped() }
                else -> Unit
            }
            is VideoSDKEvent.TranscriptionStateChanged -> {
                // Unknown transcription states are dropped.
                val state = runCatching { TranscriptionState.valueOf(event.status) }.getOrNull() ?: return
                dispatchExternal { it.onTranscriptionStateChanged(state) }
            }
            is VideoSDKEvent.TranscriptionText -> {
                val text = TranscriptionText(
                    event.participantId, event.participantName, event.text, event.timestamp,
                    TranscriptionType.fromWire(event.type),
                )
                dispatchExternal { it.onTranscriptionText(text) }
            }
            is VideoSDKEvent.TranslationStateChanged -> {
                // Unknown translation states are dropped.
                val state = runCatching { TranslationState.valueOf(event.status) }.getOrNull() ?: return
                dispatchExternal { it.onTranslationStateChanged(state) }
            }
            is VideoSDKEvent.TranslationText -> {
                val text = TranslationText(
                    event.participantId, event.participantName, event.participantLanguage, event.language,
                    event.text, event.timestamp, TranslationType.fromWire(event.type),
                )
                dispatchExternal { it.onTranslationText(text) }
            }
            is VideoSDKEvent.TranslationLanguageChanged ->
                dispatchExternal { it.onTranslationLanguageChanged(event.peerId, event.language) }
            is VideoSDKEvent.VideoEffectsStats -> dispatchExternal { it.onVideoEffectsStats(event.stats) }
            is VideoSDKEvent.MediaRelayStateChanged -> mediaRelay(event)
            is VideoSDKEvent.RealtimeStoreValueChanged -> {
                // An updater not found in the room is represented by a new participant carrying
                // only its id.
                val by = participant(event.updatedBy) ?: Participant(JSONObject().put("id", event.updatedBy))
                realtimeStore.deliver(event.key, event.value, by)
            }
            is VideoSDKEvent.PubsubMessage -> pubSub.deliver(event)
            is VideoSDKEvent.PubSubOldMessages -> pubSub.deliver(event)
            is VideoSDKEvent.PubSubBatch -> pubSub.deliver(event)
            is VideoSDKEvent.PubSubMessageDrop -> pubSub.deliver(event)
            is VideoSDKEvent.RestoreLocalMedia -> {
                // The mic restore uses the event's audio config or an empty one, and turns the mic
                // flag on only on success.
                if (event.mic) client.restoreMic(event.audio ?: JSONObject()).onSuccess { micEnabledNow = true }
                // The camera restore passes on the event's camera config, or an empty one when
                // absent.
                if (event.webcam) restoreCam(event.camera ?: JSONObject())
            }
            is VideoSDKEvent.MainParticipantChanged, is VideoSDKEvent.ConnectionStats,
            is VideoSDKEvent.Unknown -> Unit
        }
    }

    private fun participantLeft(peerId: String, reason: LeaveReason) {
        // An unknown or already-removed peer is ignored, so a duplicate leave event notifies
        // listeners only once.
        val p = remotes.remove(peerId) ?: return
        p.releaseRemoteTracks()
        // The departed peer's encryption key is dropped along with its tracks.
        VideoSDK.dropParticipantKey(peerId)
        dispatchExternal { it.onParticipantLeft(p, reason) }
    }

    private fun respondEntry(peerId: String, decision: EntryDecision) {
        // The response is sent on the room's scope, so calling it from a listener does not block
        // the main thread.
        launchAction { client.respondEntry(peerId, decision.value) }
    }

    private fun mediaRelay(event: VideoSDKEvent.MediaRelayStateChanged) {
        // A missing room id becomes an empty string in every listener call below.
        val relayRoom = event.roomId.orEmpty()
        // Statuses other than the five handled here are ignored.
        when (event.status) {
            "started" -> dispatchExternal { it.onMediaRelayStarted(relayRoom) }
            "requestReceived" -> {
                val pid = event.peerId.orEmpty()
                // Both callbacks carry the requesting peer, the relay room and this room, so
                // either one can answer later.
                val accept = AcceptRelayRequest(pid, relayRoom, this)
                val reject = RejectRelayRequest(pid, relayRoom, this)
                dispatchExternal { it.onMediaRelayRequestReceived(pid, relayRoom, event.displayName.orEmpty(), accept, reject) }
            }
            "requestResponse" -> {
                val decision = RelayDecision.fromWire(event.decision)
                dispatchExternal { it.onMediaRelayRequestResponse(decision, event.decidedBy.orEmpty(), relayRoom) }
            }
            "stopped" -> dispatchExternal { it.onMediaRelayStopped(relayRoom, event.reason) }
            "error" -> dispatchExternal { it.onMediaRelayError(relayRoom, event.reason.orEmpty()) }
        }
    }

    /**
     * A wire string matches a quality by its value, or by its name ignoring case; with no match
     * the result is null.
     */
    private fun videoQualityOf(wire: String): VideoQuality? =
        VideoQuality.entries.firstOrNull { it.value == wire || it.name.equals(wire, ignoreCase = true) }

    /**
     * A null wire string matches no codec, so the result is null.
     */
    private fun codecOf(wire: String?): VideoCodec? =
        VideoCodec.entries.firstOrNull { it.name.equals(wire, ignoreCase = true) }

    private fun invalidParameter(message: String): VideoSDKException {
        // The exception carries the invalid-parameter code and name with the caller-specific
        // message.
        val e = VideoSDKError.ERROR_INVALID_PARAMETER
        return VideoSDKException(e.code, e.name, message)
    }

    companion object {
        private const val TAG = "Compat.Room"

        /** The kind string that pauses or resumes every stream. */
        private const val ALL_KINDS = "all"

        /** The room last created: the guard judges it and reports to it. */
        @Volatile private var current: Room? = null

        /** The room joined and not yet left. */
        @Volatile private var active: Room? = null

        /**
         * Null when no room has joined, or after the active room has left.
         */
        internal fun activeRoom(): Room? = active

        /**
         * Returns the room created last, which may differ from the active room.
         */
        internal fun guardTarget(): Room? = current

        /** Sends a relay request's [decision] ("accept" or "reject") for [room]. */
        internal fun respond(peerId: String, roomId: String, room: Room, decision: String) {
            // The relay answer is posted on that room's own scope rather than run in the caller's
            // thread.
            room.launchAction { with(RelayRequestResponseAction(room, decision, peerId, roomId)) { invoke() } }
        }
    }
}
