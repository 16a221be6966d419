/*
 * Connects an Android app to the native VideoSDK engine. It relays native events into a replaying
 * flow, tracks initialization state and owns the local camera, mic, screen-share, system-audio and
 * playback helpers. Public suspend methods move native calls onto an IO dispatcher, and most of
 * them turn a nonzero return code into a thrown SDK exception through VideoSDKErrorHydrator. The
 * camera and the mic each pair a lock with a CaptureOwnership record, so preview tracks,
 * publishing, restores and closes agree on which track holds the capture. Async closes check that
 * record again under the lock before stopping anything. Losing a capture before publish only ends
 * the preview track, while losing it mid-call disables the native producer and then notifies the
 * app's callback.
 */
package live.videosdk.rtc.android.internal.ffi

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.media.projection.MediaProjection
import android.os.Build
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.Volatile
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import live.videosdk.rtc.android.CustomStreamTrack
import live.videosdk.rtc.android.PinType
import live.videosdk.rtc.android.Room
import live.videosdk.rtc.android.VideoSDK
import live.videosdk.rtc.android.internal.capture.CameraCapture
import live.videosdk.rtc.android.internal.capture.CameraStartException
import live.videosdk.rtc.android.internal.capture.CaptureOwnership
import live.videosdk.rtc.android.internal.capture.LocalShareTap
import live.videosdk.rtc.android.internal.capture.ScreenShareCapture
import live.videosdk.rtc.android.internal.capture.SystemAudioCapture
import live.videosdk.rtc.android.internal.logging.SdkLog
import live.videosdk.rtc.android.lib.VideoSDKError
import live.videosdk.rtc.android.lib.VideoSDKException
import live.videosdk.rtc.android.internal.ffi.mediaConfig as mediaConfigBody
import live.videosdk.rtc.android.internal.ffi.pin as pinBody
import live.videosdk.rtc.android.internal.ffi.pubsubUnsubscribe as pubsubUnsubscribeBody
import live.videosdk.rtc.android.internal.ffi.realtimeStoreGet as realtimeStoreGetBody
import live.videosdk.rtc.android.internal.ffi.removeParticipant as removeParticipantBody
import live.videosdk.rtc.android.precall.PreCallTestRunner
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

private const val TAG = "Client"

/**
 * A bridge event with this name carries a log record, which goes to sdkLogListener and never into
 * the event flow.
 */
private const val LOG_MESSAGE_EVENT = "logMessage"

/**
 * Bridge events whose name starts with this prefix go to PreCallTestRunner instead of the event
 * flow.
 */
private const val PRECALL_EVENT_PREFIX = "precall-"

/**
 * How long a waiting camera preview blocks for the camera to open before openCameraPreview stops
 * the capture and throws.
 */
private const val PREVIEW_OPEN_TIMEOUT_MS = 3_000L

/** Receives native log messages as (level, message). */
@Volatile
var sdkLogListener: ((level: String, message: String) -> Unit)? = null

/**
 * Returns before parsing when no listener is set. Payloads that are not valid JSON are dropped. A
 * missing level becomes "info", and a record whose message is empty or missing is dropped. Any
 * exception the listener throws is swallowed, so the native callback that routed the event never
 * sees it.
 */
internal fun dispatchLogMessage(json: String) {
    val listener = sdkLogListener ?: return
    runCatching { JSONObject(json) }.getOrNull()?.let { obj ->
        val level = obj.optString("level", "info")
        val message = obj.optString("message", "")
        // let is inline, so this return leaves dispatchLogMessage itself and the listener is not
        // called.
        if (message.isEmpty()) return
        runCatching { listener(level, message) }
    }
}

/**
 * Constructing an instance assigns VideoSDKBridge.eventListener in init, so events flow into this
 * instance's events only after construction.
 */
class VideoSDKClient(
    // App context for permission checks and the capture/playback helpers.
    internal val appContext: Context,
    // The dispatcher the client's blocking native work runs on.
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {

    /**
     * Holds the init status and the native version. Within this class only initialize updates it.
     */
    private val _state = MutableStateFlow(SdkState())
    internal val state: StateFlow<SdkState> = _state.asStateFlow()

    // Replays the last 16 events to late collectors.
    private val _events = MutableSharedFlow<VideoSDKEvent>(replay = 16, extraBufferCapacity = 128)
    /**
     * Read-only view for collectors. Besides the 16 replayed events, up to 128 more are buffered
     * for slow collectors before emit suspends the relay coroutine.
     */
    val events: SharedFlow<VideoSDKEvent> = _events.asSharedFlow()

    /**
     * The SupervisorJob keeps one failed coroutine, such as the relay loop, a loss handler or an
     * async close, from cancelling the others in this scope.
     */
    private val bridgeScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Bridge events are queued here and re-emitted into [_events] in order.
    private val eventRelay = Channel<VideoSDKEvent>(Channel.UNLIMITED)

    /**
     * Routes each bridge event by name. Log records go to dispatchLogMessage, precall events go to
     * PreCallTestRunner, and every other event is decoded and queued. The callback does only a
     * non-blocking trySend, so the native thread never waits on collectors. The launched loop
     * drains the channel in arrival order and suspends on emit when the flow's buffer is full.
     */
    init {
        VideoSDKBridge.eventListener = { name, payload ->
            if (name == LOG_MESSAGE_EVENT) {
                dispatchLogMessage(payload)
            } else if (name.startsWith(PRECALL_EVENT_PREFIX)) {
                PreCallTestRunner.handleEvent(name, payload)
            } else {
                // The channel is unlimited, so this send can fail only if the channel is closed,
                // and nothing here closes it.
                eventRelay.trySend(VideoSDKEvent.decode(name, payload))
            }
        }
        bridgeScope.launch {
            for (event in eventRelay) {
                // Emitting from a single coroutine keeps the events in the order the bridge
                // delivered them.
                _events.emit(event)
            }
        }
        SdkLog.i("Client", "event listener installed on bridge")
    }

    /**
     * Serializes mic start, stop and micOwnership changes across preview, publish, restore,
     * release and async close.
     */
    internal val micLock = Any()
    /**
     * Records which CustomStreamTrack owns the mic capture. The two lambdas give it a test for
     * whether a track has ended and a way to end a track with ERROR_AUDIO_TRACK_CREATION_FAILED.
     */
    internal val micOwnership = CaptureOwnership<CustomStreamTrack>(
        { it.isEnded },
        { it.markEnded(VideoSDKError.ERROR_AUDIO_TRACK_CREATION_FAILED) },
    )

    // Guards the camera field against racing enable, preview and close flows.
    internal val cameraLock = Any()
    /**
     * Camera counterpart of micOwnership. Its lambda ends a track with
     * ERROR_CAMERA_ACCESS_UNAVAILABLE.
     */
    internal val cameraOwnership = CaptureOwnership<CustomStreamTrack>(
        { it.isEnded },
        { it.markEnded(VideoSDKError.ERROR_CAMERA_ACCESS_UNAVAILABLE) },
    )

    // Set while a webcam enable or camera switch is running.
    internal val cameraSwitchInFlight = AtomicBoolean(false)

    /**
     * Created lazily by startPlayback and then reused. stopPlayback stops it but keeps the
     * instance.
     */
    private var audioPlayback: AudioPlayback? = null

    @Volatile
    internal var cameraCapture: CameraCapture? = null
        private set

    /**
     * Created lazily by startMicCapture and reused across previews and publishes.
     * releaseLocalCapture is the only method here that drops it.
     */
    @Volatile
    internal var micCapture: MicCapture? = null

    /**
     * Called by handleCameraLost only when a published camera is lost, after the native webcam
     * disable and the capture close. An exception it throws is logged and not propagated.
     */
    @Volatile
    var onCameraFailure: ((VideoSDKError) -> Unit)? = null

    /**
     * Called only when a published mic capture is lost, after the native mic disable. An exception
     * it throws is logged.
     */
    @Volatile
    var onMicCaptureLost: (() -> Unit)? = null

    /**
     * Stopped and cleared by releaseLocalCapture.
     */
    internal var screenShareCapture: ScreenShareCapture? = null

    // The system-audio (playback capture) source, started by startSystemAudioCapture.
    private var systemAudioCapture: SystemAudioCapture? = null

    /** The camera capture, or null when none was built. */
    fun getCameraCapture(): CameraCapture? = cameraCapture

    /**
     * Claims the single in-flight slot atomically. A second enable or switch started while one is
     * running fails at once with ERROR_OPERATION_IN_PROGRESS instead of waiting. Each caller that
     * gets past this call clears the flag in a finally block; if one did not, every later enable
     * or switch would fail.
     */
    internal fun beginCameraSwitch() {
        if (!cameraSwitchInFlight.compareAndSet(false, true)) {
            val e = VideoSDKError.ERROR_OPERATION_IN_PROGRESS
            throw VideoSDKException(e.code, e.name, "A webcam enable request is already in progress.")
        }
    }

    /**
     * A switch needs a running capture. Returns false, and logs with the caller's name, when there
     * is no capture or it has stopped.
     */
    internal fun cameraSwitchAllowed(caller: String): Boolean {
        val allowed = cameraCapture?.isCapturing == true
        if (!allowed) {
            SdkLog.w("Client", "$caller ignored — webcam is disabled")
        }
        return allowed
    }

    /**
     * Returns Nothing because it always throws. A CameraStartException keeps its own error and is
     * rethrown unchanged. Any other cause is reported as ERROR_CAMERA_ACCESS_UNAVAILABLE and
     * replaced by a new VideoSDKException. handleCameraLost runs first, so the loss handling is
     * already scheduled before the caller sees the error.
     */
    internal fun cameraSwitchFailed(cause: Throwable): Nothing {
        val e = cause as? CameraStartException
        val error = e?.error ?: VideoSDKError.ERROR_CAMERA_ACCESS_UNAVAILABLE
        handleCameraLost(error)
        throw e ?: VideoSDKException(error.code, error.name, error.message)
    }

    /** Stops the camera capture off the caller's thread unless it was claimed again. */
    private fun closeCameraAsync() {
        // Runs on ioDispatcher so the caller is not blocked while the camera stops. Between the
        // release and this coroutine, another preview or publish may claim the camera, so
        // ownership is checked again under cameraLock and the stop is skipped if anyone holds it.
        // The CameraCapture object stays in the field so it can be reused.
        bridgeScope.launch(ioDispatcher) {
            synchronized(cameraLock) {
                if (cameraOwnership.isPublished() || cameraOwnership.owner() != null) {
                    SdkLog.i("Client", "camera close skipped — the capture was claimed again")
                    return@launch
                }
                val capture = getCameraCapture() ?: return@launch
                if (!capture.isCapturing) {
                    return@launch
                }
                runCatching { capture.stop() }.onFailure { SdkLog.e("Client", "camera stop failed", it) }
            }
        }
    }

    /**
     * Stops the capture synchronously under cameraLock. A failing stop is logged, and ownership is
     * still marked closed. Unlike releaseCameraCapture, this keeps the CameraCapture object for
     * reuse.
     */
    private fun closeCameraCapture() {
        synchronized(cameraLock) {
            runCatching { cameraCapture?.stop() }.onFailure { SdkLog.e("Client", "camera stop failed", it) }
            cameraOwnership.closed()
        }
    }

    /** Stops the mic capture off the caller's thread unless it was claimed again. */
    private fun closeMicAsync() {
        // Same flow as closeCameraAsync for the mic: it checks micOwnership again under micLock
        // and skips the stop when the mic was claimed again or is not running.
        bridgeScope.launch(ioDispatcher) {
            synchronized(micLock) {
                if (micOwnership.isPublished() || micOwnership.owner() != null) {
                    SdkLog.i("Client", "mic close skipped — the capture was claimed again")
                    return@launch
                }
                val capture = micCapture ?: return@launch
                if (!capture.isRunning) {
                    return@launch
                }
                runCatching { capture.stop() }.onFailure { SdkLog.e("Client", "mic stop failed", it) }
            }
        }
    }

    /**
     * Mic counterpart of closeCameraCapture. A failing stop is logged, ownership is closed either
     * way, and micCapture is kept.
     */
    private fun closeMicCapture() {
        synchronized(micLock) {
            runCatching { micCapture?.stop() }.onFailure { SdkLog.e("Client", "mic stop failed", it) }
            micOwnership.closed()
        }
    }

    // 1 for the back camera, 0 for any other named facing, null when none is named.
    private fun facingConstant(facing: String?): Int? {
        // Matching ignores case. For example "Environment" gives LENS_FACING_BACK, and "user" or
        // "front" gives LENS_FACING_FRONT.
        val s = facing?.lowercase(Locale.ROOT) ?: return null
        return when (s) {
            "back", "environment" -> CameraCharacteristics.LENS_FACING_BACK
            else -> CameraCharacteristics.LENS_FACING_FRONT
        }
    }

    /**
     * The path depends on whether the camera is published. When it is not, only the preview owner
     * is affected: the owner is read now, and the launched coroutine gives up if another track
     * owns the camera by then or the capture is running again. Otherwise it ends that track with
     * the error and closes the capture. When it is published, the native producer is disabled
     * first, then the capture is closed, then onCameraFailure is called; a failure in one step is
     * logged and the next still runs.
     */
    internal fun handleCameraLost(error: VideoSDKError) {
        if (!cameraOwnership.isPublished()) {
            SdkLog.e("Client", "camera lost before publish (${error.name}) — the preview track ended")
            val lostOwner = cameraOwnership.owner()
            bridgeScope.launch {
                synchronized(cameraLock) {
                    // Identity comparison: a different owner means a newer preview took the
                    // camera, so this loss no longer applies to it.
                    if (cameraOwnership.owner() !== lostOwner) {
                        return@launch
                    }
                    val capture = getCameraCapture()
                    // A capture that is running again was reopened after the failure, so ending
                    // the track now would end a working preview.
                    if (capture != null && capture.isCapturing) {
                        return@launch
                    }
                    lostOwner?.markEnded(error)
                    closeCameraCapture()
                }
            }
            return
        }
        SdkLog.e("Client", "camera lost mid-call (${error.name}) — un-publishing the video producer")
        bridgeScope.launch {
            runCatching { VideoSDKBridge.nativeRoomDisableWebcam() }
                .onFailure { SdkLog.e("Client", "disableWebcam after camera loss failed", it) }
            closeCameraCapture()
            runCatching { onCameraFailure?.invoke(error) }
                .onFailure { SdkLog.e("Client", "onCameraFailure handler threw", it) }
        }
    }

    /**
     * The published flag is read before closed() is called, so the branch reflects the state at
     * the moment of loss. Unlike the camera path, an unpublished loss only closes ownership and
     * logs. A published loss disables the native mic and then calls onMicCaptureLost, both in a
     * launched coroutine.
     */
    internal fun handleMicCaptureLost() {
        val published = micOwnership.isPublished()
        micOwnership.closed()
        if (!published) {
            SdkLog.e("Client", "mic capture lost before publish — the track ended")
            return
        }
        SdkLog.e("Client", "mic capture lost mid-call — un-publishing the audio producer")
        bridgeScope.launch {
            runCatching { VideoSDKBridge.nativeRoomDisableMic() }
                .onFailure { SdkLog.e("Client", "disableMic after capture loss failed", it) }
            runCatching { onMicCaptureLost?.invoke() }
                .onFailure { SdkLog.e("Client", "onMicCaptureLost handler threw", it) }
        }
    }

    /**
     * Builds the JSON string that native publish and restore calls receive. permissionGranted
     * appears only when a permission is named, and customTrack, rebuiltConfig and multiStream
     * appear only when given. For example, mediaMeta(RECORD_AUDIO, null) with the permission
     * granted gives {"permissionGranted":true,"hasCustomTrack":false}.
     */
    internal fun mediaMeta(
        permission: String?,
        track: CustomStreamTrack?,
        rebuiltConfig: JSONObject? = null,
        multiStream: Boolean? = null,
    ): String {
        val meta = JSONObject()
        if (permission != null) {
            meta.put("permissionGranted", appContext.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
        }
        meta.put("hasCustomTrack", track != null)
        // A custom track contributes its encoder config under customTrack; with no track,
        // hasCustomTrack is false and this key is absent.
        track?.encoderConfig?.let { meta.put("customTrack", it) }
        rebuiltConfig?.let { meta.put("rebuiltConfig", it) }
        multiStream?.let { meta.put("multiStream", it) }
        return meta.toString()
    }

    /**
     * Asks the native room whether [jsMethod] may publish before any capture
     * is acquired. Returns null when it may, else the failure to propagate.
     */
    internal fun publishRefusal(jsMethod: String): Result<Unit>? {
        // exceptionOrNull turns success into null. An error, whether it comes from the hydrator or
        // from the bridge call itself, is logged and wrapped back into a failed Result for the
        // caller to return.
        return runCatching {
            VideoSDKErrorHydrator.throwIfError(
                VideoSDKBridge.nativeRoomAssertPublishAllowed(jsMethod)
            )
        }.onFailure { SdkLog.w("Client", "$jsMethod: refused before capture — ${it.message}") }.exceptionOrNull()
            ?.let { Result.failure(it) }
    }

    /**
     * Drops the CameraCapture object as well as stopping it, so the next start builds a new one.
     * Ownership is closed under the same lock.
     */
    private fun releaseCameraCapture() {
        synchronized(cameraLock) {
            cameraCapture?.stop()
            cameraCapture = null
            cameraOwnership.closed()
        }
    }

    /**
     * Always logs. Only a MicStartException is forwarded, as JSON, to the active room's error
     * event, and nothing is emitted when there is no active room.
     */
    internal fun reportMicFailure(e: Throwable) {
        SdkLog.e("Client", "mic publish failed", e)
        if (e is MicStartException) {
            Room.activeRoom()?.emitError(e.error.toJson())
        }
    }

    // Codes below -3 are coded refusals and are returned without retrying.
    internal suspend fun retryNative(op: String, attempts: Int, backoffMs: Long, block: () -> Int): Int {
        var rc = -1
        for (attempt in 1..attempts) {
            rc = runCatching { block() }.getOrElse {
                SdkLog.w("Client", "$op threw on attempt $attempt", it)
                -1
            }
            if (rc == 0) {
                if (attempt > 1) {
                    SdkLog.i("Client", "$op succeeded on attempt $attempt")
                }
                return 0
            }
            if (rc < -3) {
                SdkLog.w("Client", "$op attempt $attempt -> $rc, not retrying a coded refusal")
                return rc
            }
            SdkLog.w("Client", "$op attempt $attempt -> $rc, retrying")
            if (attempt < attempts) {
                delay(backoffMs)
            }
        }
        SdkLog.e("Client", "$op gave up after $attempts attempts (last rc=$rc)")
        return rc
    }

    /**
     * Opens or reuses the camera capture. Returns true when an open preview
     * was kept and only its encoder armed, or when a running capture was
     * reused unchanged.
     */
    internal fun startCameraCapture(
        width: Int?,
        height: Int?,
        fps: Int?,
        facing: String?,
        deviceId: String?,
        forPreview: Boolean = false,
    ): Boolean {
        // Read before any rebuild, so a null facing can reopen the same lens even after the object
        // is replaced.
        val previousFacing = cameraCapture?.currentFacing
        val (defaultWidth, defaultHeight, defaultFps) = VideoSDK.defaultCameraCaptureDims()
        // A value of 0 or less falls through to the next default.
        val targetWidth = width?.takeIf { it > 0 } ?: defaultWidth.takeIf { it > 0 } ?: CameraCapture.DEFAULT_WIDTH
        val targetHeight = height?.takeIf { it > 0 } ?: defaultHeight.takeIf { it > 0 } ?: CameraCapture.DEFAULT_HEIGHT
        val targetFps = fps?.takeIf { it > 0 } ?: defaultFps.takeIf { it > 0 } ?: CameraCapture.DEFAULT_FPS
        val current = cameraCapture
        // Compares the requested targets with the capture's stored targets, and any one field that
        // differs counts. It is false when there is no capture.
        val dimsChanged = current != null && (targetWidth != current.targetWidth ||
            targetHeight != current.targetHeight || targetFps != current.targetFps)
        // A capture that is running without an armed encoder is a preview.
        val openPreview = current?.takeIf { it.isCapturing && !it.isEncoderArmed }
        // Fast path: a publishing start over an open preview of the same camera and dims keeps the
        // camera open and only arms its encoder, so the camera is not closed and reopened.
        if (!forPreview && openPreview != null && !dimsChanged &&
            openPreview.matchesDevice(facingConstant(facing), deviceId)
        ) {
            SdkLog.i("Client", "startCameraCapture: keeping the open camera, arming its encoder")
            openPreview.onCameraFailure = { handleCameraLost(it) }
            openPreview.armEncoder()
            return true
        }
        // True only for a capture that is already running with an armed encoder and unchanged
        // dims. It is computed before any stop, so the return value describes the state on entry.
        // Example: a second enable with the same dims returns true, while a rebuild or a first
        // start returns false.
        val reusedRunning = !dimsChanged && openPreview == null && current != null && current.isCapturing
        // The targets are given only to the constructor here, so a dims change discards the
        // object. A different camera requested over a preview with the same dims stops that
        // preview but reuses the object.
        if (dimsChanged) {
            SdkLog.i("Client", "startCameraCapture: dims changed, rebuilding CameraCapture")
            cameraCapture?.stop()
            cameraCapture = null
        } else if (openPreview != null) {
            SdkLog.i("Client", "startCameraCapture: another camera requested, reopening")
            openPreview.stop()
        }
        if (cameraCapture == null) {
            cameraCapture = CameraCapture(appContext, targetWidth, targetHeight, targetFps)
        }
        // Preview starts never arm the encoder. A publishing start arms it only when it is not
        // already armed.
        if (forPreview) {
            cameraCapture?.setPreviewOnly()
        } else if (cameraCapture?.isEncoderArmed == false) {
            cameraCapture?.armEncoder()
        }
        // Set on every path, so a failure after this start goes through handleCameraLost, which
        // chooses between preview and mid-call handling.
        cameraCapture?.onCameraFailure = { handleCameraLost(it) }
        // A non-empty device id takes precedence, and the facing argument is then ignored.
        if (!deviceId.isNullOrEmpty()) {
            cameraCapture?.startWithDeviceId(deviceId)
            return reusedRunning
        }
        val s = facing?.lowercase(Locale.ROOT)
        // "back" or "environment" gives the back lens. A null facing keeps the previous facing when
        // there was one. Anything else gives the front lens.
        val target = when {
            // Example: when the previous capture used the back lens, a null facing selects the
            // back lens again, while "user" selects the front lens.
            s == "back" || s == "environment" -> CameraCharacteristics.LENS_FACING_BACK
            s == null && previousFacing != null -> previousFacing
            else -> CameraCharacteristics.LENS_FACING_FRONT
        }
        cameraCapture?.start(target)
        return reusedRunning
    }

    /**
     * Checks, in order, that a microphone exists and that RECORD_AUDIO is granted. Each failure
     * throws a MicStartException with its own error before any capture is built. The push flag is
     * stored on the capture: previews pass false and publish paths pass true. When start fails,
     * the loss handler is removed and the capture's own startFailure is thrown, falling back to
     * ERROR_AUDIO_TRACK_CREATION_FAILED.
     */
    internal fun startMicCapture(push: Boolean) {
        if (!VideoSDK.hasMicrophone(appContext)) {
            throw MicStartException(VideoSDKError.ERROR_NO_MICROPHONE_DEVICE_FOUND)
        }
        if (appContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            throw MicStartException(VideoSDKError.ERROR_MICROPHONE_ACCESS_DENIED_OR_DISMISSED)
        }
        val capture = micCapture ?: MicCapture().also { micCapture = it }
        capture.onCaptureLost = { handleMicCaptureLost() }
        capture.pushing = push
        if (!capture.start()) {
            capture.onCaptureLost = null
            SdkLog.e("Client", "mic capture failed to start — not publishing an audio producer")
            throw MicStartException(capture.startFailure ?: VideoSDKError.ERROR_AUDIO_TRACK_CREATION_FAILED)
        }
    }

    // Opens the mic for a preview track that still owns the unpublished capture.
    private fun startMicPreviewFor(track: CustomStreamTrack) {
        synchronized(micLock) {
            // This runs later on ioDispatcher. By then the track may have ended, a newer preview
            // may own the mic, or the mic may have been published, and any of these makes this
            // open unnecessary.
            if (track.isEnded || micOwnership.owner() !== track || micOwnership.isPublished()) {
                return
            }
            try {
                startMicCapture(push = false)
            } catch (e: Throwable) {
                SdkLog.e("Client", "openMicPreview: the mic did not open — the track ended", e)
                val error = (e as? MicStartException)?.error ?: VideoSDKError.ERROR_AUDIO_TRACK_CREATION_FAILED
                track.markEnded(error)
                micOwnership.release(track)
            }
        }
    }

    suspend fun activePresenterId() = withContext(ioDispatcher) {
        fetchActivePresenterId()
    }

    @Throws(JSONException::class)
    internal fun appliedVideoConfig(): JSONObject? {
        val capture = cameraCapture ?: return null
        val config = JSONObject()
        config.put("width", capture.targetWidth)
        config.put("height", capture.targetHeight)
        config.put("frameRate", capture.targetFps)
        config.put("facingMode", if (capture.currentFacing == CameraCharacteristics.LENS_FACING_FRONT) "front" else "back")
        config.put("codec", getActiveVideoCodec() ?: JSONObject.NULL)
        config.put("applied", capture.isCapturing)
        return config
    }

    suspend fun audioPlaybackAvailable() = withContext(ioDispatcher) {
        VideoSDKBridge.nativeAudioPlaybackAvailable()
    }

    suspend fun captureImage(peerId: String, maxWidth: Int = 0, maxHeight: Int = 0) = withContext(ioDispatcher) {
        captureImage(maxWidth, maxHeight, peerId)
    }

    suspend fun changeMode(mode: String) {
        VideoSDKErrorHydrator.runFfi { VideoSDKBridge.nativeRoomChangeMode(mode) }
    }

    suspend fun changeTranslationLanguage(language: String) {
        SdkLog.i("Client", "changeTranslationLanguage($language)")
        VideoSDKErrorHydrator.runFfi { VideoSDKBridge.nativeRoomChangeTranslationLanguage(language) }
    }

    /**
     * Null when no capture exists. Any lens other than the front one counts as "back".
     */
    internal fun currentCameraFacing(): String? {
        val capture = cameraCapture ?: return null
        return if (capture.currentFacing == CameraCharacteristics.LENS_FACING_FRONT) "front" else "back"
    }

    suspend fun disableAdaptiveSubscription() {
        SdkLog.i("Client", "disableAdaptiveSubscription()")
        VideoSDKErrorHydrator.runFfi { VideoSDKBridge.nativeRoomDisableAdaptiveSubscription() }
    }

    /**
     * The native disable runs first. Unless another operation is in progress, the local capture is
     * then closed, and a native error code is thrown afterwards.
     */
    suspend fun disableMic() {
        withContext(ioDispatcher) { disableMicFfi() }
    }

    suspend fun disableScreenShare() {
        withContext(ioDispatcher) { disableScreenShareFfi() }
    }

    suspend fun disableWebcam() {
        withContext(ioDispatcher) { disableWebcamFfi() }
    }

    suspend fun enableAdaptiveSubscription() {
        SdkLog.i("Client", "enableAdaptiveSubscription()")
        VideoSDKErrorHydrator.runFfi { VideoSDKBridge.nativeRoomEnableAdaptiveSubscription() }
    }

    /** Enables the microphone with a device-mic track. */
    suspend fun enableMic(): Result<Unit> = enableMic(null)

    /** Enables the microphone; [track] supplies the custom track's encoder config. */
    internal suspend fun enableMic(track: CustomStreamTrack?): Result<Unit> =
        withContext(ioDispatcher) { enableMicBody(track) }

    suspend fun enableScreenShare(
        projection: MediaProjection,
        profileName: String,
        multiStream: Boolean = false,
        width: Int = 0,
        height: Int = 0,
        onExternalStop: (() -> Unit)? = null,
    ): Result<Unit> = withContext(ioDispatcher) {
        // A missing external-stop callback becomes a no-op, so the body always receives a
        // function.
        enableScreenShareBody(profileName, multiStream, width, height, onExternalStop ?: {}, projection)
    }

    /**
     * All-null arguments leave the choice to startCameraCapture, which uses the configured
     * defaults and the previous facing.
     */
    suspend fun enableWebcam(): Result<Unit> = enableWebcam(null, null, null, null, null)

    suspend fun enableWebcam(
        width: Int?,
        height: Int?,
        fps: Int?,
        facing: String?,
        deviceId: String?,
    ): Result<Unit> = enableWebcam(width, height, fps, facing, deviceId, null)

    /**
     * Like [enableWebcam] but against a caller-supplied [CustomStreamTrack],
     * whose encoder config is passed on in the media meta.
     */
    internal suspend fun enableWebcam(
        width: Int?,
        height: Int?,
        fps: Int?,
        facing: String?,
        deviceId: String?,
        track: CustomStreamTrack?,
    ): Result<Unit> = withContext(ioDispatcher) {
        // runCatching also covers beginCameraSwitch, so a concurrent enable comes back as a failed
        // Result rather than a throw. The try starts only after the slot is claimed, so the
        // finally clears the flag only when this call set it and never clears another call's
        // claim.
        runCatching {
            beginCameraSwitch()
            try {
                enableWebcamBody(width, height, fps, facing, deviceId, track).getOrThrow()
            } finally {
                cameraSwitchInFlight.set(false)
            }
        }
    }

    suspend fun endRoom() {
        SdkLog.i("Client", "endMeeting()")
        VideoSDKErrorHydrator.runFfi { VideoSDKBridge.nativeRoomEnd() }
    }

    /**
     * Never throws: a bridge failure is logged and gives null.
     */
    fun getActiveVideoCodec(): String? =
        runCatching { VideoSDKBridge.nativeGetActiveVideoCodec() }.getOrElse {
            SdkLog.e("Client", "getActiveVideoCodec threw", it)
            null
        }

    suspend fun getAttributes() = withContext(ioDispatcher) {
        VideoSDKBridge.nativeRoomGetAttributes()
    }

    /**
     * Runs on the caller's thread. A throw gives "{}".
     */
    internal fun getAttributesSync(): String =
        runCatching { VideoSDKBridge.nativeRoomGetAttributes() }.getOrElse {
            SdkLog.e("Client", "getAttributesSync threw", it)
            "{}"
        }

    suspend fun getAudioStats(peerId: String) = withContext(ioDispatcher) {
        VideoSDKBridge.nativeParticipantGetAudioStats(peerId)
    }

    /**
     * Runs on the caller's thread. A null result or a throw gives "[]", so callers always get an
     * array to parse. The other array-returning Sync stats methods follow the same rule.
     */
    internal fun getAudioStatsSync(peerId: String): String =
        runCatching { VideoSDKBridge.nativeParticipantGetAudioStats(peerId) ?: "[]" }.getOrElse {
            SdkLog.e("Client", "getAudioStatsSync threw", it)
            "[]"
        }

    /**
     * Parses the native JSON array of codec names. Any bridge or parse failure, even partway
     * through the loop, gives an empty list rather than a partial one.
     */
    fun getAvailableVideoCodecs(): List<String> =
        runCatching {
            val array = JSONArray(VideoSDKBridge.nativeGetAvailableVideoCodecs())
            val codecs = ArrayList<String>(array.length())
            for (i in 0 until array.length()) {
                codecs.add(array.getString(i))
            }
            codecs
        }.getOrElse {
            SdkLog.e("Client", "getAvailableVideoCodecs threw", it)
            emptyList()
        }

    fun getNoiseConfig(): String? =
        runCatching { VideoSDKBridge.nativeGetNoiseConfig() }.getOrElse {
            SdkLog.e("Client", "getNoiseConfig threw", it)
            null
        }

    suspend fun getParticipants() = withContext(ioDispatcher) {
        VideoSDKBridge.nativeRoomGetParticipants()
    }

    suspend fun getPinnedParticipants() = withContext(ioDispatcher) {
        VideoSDKBridge.nativeRoomGetPinnedParticipants()
    }

    suspend fun getShareAudioStats(peerId: String) = withContext(ioDispatcher) {
        VideoSDKBridge.nativeParticipantGetShareAudioStats(peerId)
    }

    internal fun getShareAudioStatsSync(peerId: String): String =
        runCatching { VideoSDKBridge.nativeParticipantGetShareAudioStats(peerId) ?: "[]" }.getOrElse {
            SdkLog.e("Client", "getShareAudioStatsSync threw", it)
            "[]"
        }

    suspend fun getShareStats(peerId: String) = withContext(ioDispatcher) {
        VideoSDKBridge.nativeParticipantGetShareStats(peerId)
    }

    internal fun getShareStatsSync(peerId: String): String =
        runCatching { VideoSDKBridge.nativeParticipantGetShareStats(peerId) ?: "[]" }.getOrElse {
            SdkLog.e("Client", "getShareStatsSync threw", it)
            "[]"
        }

    suspend fun getTransportStats(peerId: String) = withContext(ioDispatcher) {
        VideoSDKBridge.nativeParticipantGetTransportStats(peerId)
    }

    /**
     * A throw gives "{}", an object, unlike the "[]" fallback of the other stats methods. Only the
     * throw is replaced here.
     */
    internal fun getTransportStatsSync(peerId: String): String =
        runCatching { VideoSDKBridge.nativeParticipantGetTransportStats(peerId) }.getOrElse {
            SdkLog.e("Client", "getTransportStatsSync threw", it)
            "{}"
        }

    suspend fun getVideoStats(peerId: String) = withContext(ioDispatcher) {
        VideoSDKBridge.nativeParticipantGetVideoStats(peerId)
    }

    internal fun getVideoStatsSync(peerId: String): String =
        runCatching { VideoSDKBridge.nativeParticipantGetVideoStats(peerId) ?: "[]" }.getOrElse {
            SdkLog.e("Client", "getVideoStatsSync threw", it)
            "[]"
        }

    suspend fun handleRelayRequestResponse(decision: String, peerId: String, roomId: String) {
        SdkLog.i("Client", "handleRelayRequestResponse($decision, $peerId, $roomId)")
        VideoSDKErrorHydrator.runFfi {
            VideoSDKBridge.nativeRoomHandleRelayRequestResponse(decision, peerId, roomId)
        }
    }

    /** Initializes the native engine and its audio track; succeeds with the native version. */
    suspend fun initialize(): Result<String> = withContext(ioDispatcher) {
        SdkLog.i("Client", "initialize() — calling nativeInit")
        // State moves to Initializing, then to Ready with the version, or to Failed with the
        // error's message.
        _state.update { it.copy(SdkState.InitStatus.Initializing) }
        runCatching {
            // require throws IllegalArgumentException on a false return, so the audio-track init
            // and the version read are skipped when engine init fails. Both failures end in
            // onFailure and come back as a failed Result.
            require(VideoSDKBridge.nativeInit()) { "nativeInit() returned false" }
            require(VideoSDKBridge.nativeInitAudioTrack()) { "nativeInitAudioTrack() returned false" }
            val version = VideoSDKBridge.nativeVersion()
            SdkLog.i("Client", "nativeInit+nativeInitAudioTrack ok, version=$version")
            _state.update { it.copy(SdkState.InitStatus.Ready, version) }
            version
        }.onFailure { e ->
            SdkLog.e("Client", "nativeInit failed", e)
            _state.update { it.copy(SdkState.InitStatus.Failed(e.message ?: e.toString())) }
        }
    }

    /** Whether [track] still owns the running mic capture. */
    internal fun isMicTrackAttached(track: CustomStreamTrack): Boolean =
        micCapture?.isRunning == true && micOwnership.isAttached(track)

    /** Camera analogue of [isMicTrackAttached]. */
    internal fun isCameraTrackAttached(track: CustomStreamTrack): Boolean =
        cameraCapture?.isCapturing == true && cameraOwnership.isAttached(track)

    suspend fun join(
        token: String,
        roomId: String,
        displayName: String,
        micEnabled: Boolean,
        webcamEnabled: Boolean,
        extraConfigJson: String = "",
    ): Result<Unit> = withContext(ioDispatcher) {
        join(roomId, displayName, micEnabled, webcamEnabled, token, extraConfigJson)
    }

    suspend fun leave() = withContext(ioDispatcher) {
        SdkLog.i("Client", "leave()")
        // throwIfError runs first, so a failed native leave throws and the camera capture is not
        // released.
        VideoSDKErrorHydrator.throwIfError(VideoSDKBridge.nativeRoomLeave())
        // Leaving also releases the camera capture.
        releaseCameraCapture()
    }

    suspend fun mediaConfig() = withContext(ioDispatcher) {
        mediaConfigBody()
    }

    /**
     * Opens a local camera preview on [track].
     *
     *  - While the webcam is not published, any running capture is stopped,
     *    a previous preview owner is released and the camera is reopened for
     *    [track]; with [wait], the call blocks until the camera opens or
     *    throws [CameraStartException].
     *  - While the webcam publishes the same camera, [track] shares it.
     *  - While the webcam publishes another camera, [track] waits.
     */
    internal fun openCameraPreview(
        track: CustomStreamTrack,
        width: Int,
        height: Int,
        fps: Int,
        facing: String?,
        deviceId: String?,
        wait: Boolean,
    ) {
        SdkLog.i("Client", "openCameraPreview(${width}x$height@$fps, facing=$facing, deviceId=$deviceId)")
        synchronized(cameraLock) {
            val existing = cameraCapture
            // While nothing is published, this preview takes the camera exclusively: a running
            // capture, such as an earlier preview, is stopped and the previous owner is released
            // before the camera reopens.
            if (!cameraOwnership.isPublished()) {
                if (existing != null && existing.isCapturing) {
                    runCatching { existing.stop() }
                        .onFailure { SdkLog.e("Client", "preview stop failed", it) }
                }
                val previous = cameraOwnership.owner()
                if (previous != null) {
                    SdkLog.i("Client", "openCameraPreview: the previous preview track ended")
                    cameraOwnership.release(previous)
                }
                // With wait, ownership is assigned only after the camera has opened. A failed or
                // timed-out open stops the capture and throws with no owner set.
                if (wait) {
                    startCameraCapture(width, height, fps, facing, deviceId, forPreview = true)
                    cameraCapture?.let { capture ->
                        val error = capture.awaitOpen(PREVIEW_OPEN_TIMEOUT_MS)
                        if (error != null) {
                            SdkLog.e("Client", "openCameraPreview: the camera did not open (${error.name})")
                            runCatching { cameraCapture?.stop() }
                            throw CameraStartException(error)
                        }
                    }
                    cameraOwnership.preview(track)
                    return
                }
                // Without wait, ownership is assigned before the start, so a failure reported
                // through handleCameraLost during the start finds this track as the owner. A throw
                // from the start releases the track again and is rethrown.
                cameraOwnership.preview(track)
                try {
                    startCameraCapture(width, height, fps, facing, deviceId, forPreview = true)
                } catch (e: Throwable) {
                    cameraOwnership.release(track)
                    throw e
                }
            } else if (existing != null && existing.matchesDevice(facingConstant(facing), deviceId)) {
                SdkLog.i("Client", "openCameraPreview: the webcam is publishing this camera — sharing it")
                cameraOwnership.share(track)
            } else {
                SdkLog.i("Client", "openCameraPreview: the webcam is publishing another camera — the track waits")
            }
        }
    }

    /**
     * Opens a local mic preview on [track]. Without [wait] the mic opens off
     * the caller's thread; a published mic is shared instead.
     */
    internal fun openMicPreview(track: CustomStreamTrack, wait: Boolean) {
        // Without wait, ownership is assigned at once and the open runs later in
        // startMicPreviewFor, which checks again that this track still owns the mic. With wait,
        // the mic opens on this thread and ownership is assigned only after success, so a
        // MicStartException reaches the caller with ownership unchanged. When the mic is published
        // but not running, the track is not registered.
        synchronized(micLock) {
            if (!micOwnership.isPublished()) {
                if (!wait) {
                    if (micOwnership.preview(track) != null) {
                        SdkLog.i("Client", "openMicPreview: the previous unpublished mic track ended")
                    }
                    bridgeScope.launch(ioDispatcher) { startMicPreviewFor(track) }
                    return
                }
                startMicCapture(push = false)
                if (micOwnership.preview(track) != null) {
                    SdkLog.i("Client", "openMicPreview: the previous unpublished mic track ended")
                }
                return
            }
            val capture = micCapture
            if (capture != null && capture.isRunning) {
                SdkLog.i("Client", "openMicPreview: the mic is published — the track shares it")
                micOwnership.share(track)
            }
        }
    }

    suspend fun participantConsumeMicStreams(peerId: String) {
        SdkLog.i("Client", "participantConsumeMicStreams($peerId)")
        VideoSDKErrorHydrator.runFfi { VideoSDKBridge.nativeParticipantConsumeMicStreams(peerId) }
    }

    suspend fun participantConsumeWebcamStreams(peerId: String) {
        SdkLog.i("Client", "participantConsumeWebcamStreams($peerId)")
        VideoSDKErrorHydrator.runFfi { VideoSDKBridge.nativeParticipantConsumeWebcamStreams(peerId) }
    }

    suspend fun participantDisableMic(peerId: String) {
        SdkLog.i("Client", "participantDisableMic($peerId)")
        VideoSDKErrorHydrator.runFfi { VideoSDKBridge.nativeParticipantDisableMic(peerId) }
    }

    suspend fun participantDisableWebcam(peerId: String) {
        SdkLog.i("Client", "participantDisableWebcam($peerId)")
        VideoSDKErrorHydrator.runFfi { VideoSDKBridge.nativeParticipantDisableWebcam(peerId) }
    }

    suspend fun participantEnableMic(peerId: String) {
        SdkLog.i("Client", "participantEnableMic($peerId)")
        VideoSDKErrorHydrator.runFfi { VideoSDKBridge.nativeParticipantEnableMic(peerId) }
    }

    suspend fun participantEnableWebcam(peerId: String) {
        SdkLog.i("Client", "participantEnableWebcam($peerId)")
        VideoSDKErrorHydrator.runFfi { VideoSDKBridge.nativeParticipantEnableWebcam(peerId) }
    }

    suspend fun participantPin(peerId: String, kind: String) {
        SdkLog.i("Client", "participantPin($peerId, $kind)")
        VideoSDKErrorHydrator.runFfi { VideoSDKBridge.nativeParticipantPin(peerId, kind) }
    }

    suspend fun participantRemove(peerId: String) {
        SdkLog.i("Client", "participantRemove($peerId)")
        VideoSDKErrorHydrator.runFfi { VideoSDKBridge.nativeParticipantRemove(peerId) }
    }

    suspend fun participantSetQuality(peerId: String, quality: String) {
        SdkLog.i("Client", "participantSetQuality($peerId, $quality)")
        VideoSDKErrorHydrator.runFfi { VideoSDKBridge.nativeParticipantSetQuality(peerId, quality) }
    }

    suspend fun participantSetScreenShareQuality(peerId: String, quality: String) {
        SdkLog.i("Client", "participantSetScreenShareQuality($peerId, $quality)")
        VideoSDKErrorHydrator.runFfi { VideoSDKBridge.nativeParticipantSetScreenShareQuality(peerId, quality) }
    }

    suspend fun participantSetViewPort(peerId: String, width: Int, height: Int) {
        SdkLog.i("Client", "participantSetViewPort($peerId, ${width}x$height)")
        VideoSDKErrorHydrator.runFfi { VideoSDKBridge.nativeParticipantSetViewPort(peerId, width, height) }
    }

    suspend fun participantStopConsumingMicStreams(peerId: String) {
        SdkLog.i("Client", "participantStopConsumingMicStreams($peerId)")
        VideoSDKErrorHydrator.runFfi { VideoSDKBridge.nativeParticipantStopConsumingMicStreams(peerId) }
    }

    suspend fun participantStopConsumingWebcamStreams(peerId: String) {
        SdkLog.i("Client", "participantStopConsumingWebcamStreams($peerId)")
        VideoSDKErrorHydrator.runFfi { VideoSDKBridge.nativeParticipantStopConsumingWebcamStreams(peerId) }
    }

    suspend fun participantUnpin(peerId: String, kind: String) {
        SdkLog.i("Client", "participantUnpin($peerId, $kind)")
        VideoSDKErrorHydrator.runFfi { VideoSDKBridge.nativeParticipantUnpin(peerId, kind) }
    }

    suspend fun pauseAllStreams(kind: String) {
        SdkLog.i("Client", "pauseAllStreams($kind)")
        VideoSDKErrorHydrator.runFfi { VideoSDKBridge.nativeRoomPauseAllStreams(kind) }
    }

    suspend fun pin(peerId: String, kind: String = PinType.CAM.name) = withContext(ioDispatcher) {
        pinBody(peerId, kind)
    }

    /** The dims the camera pushes, while [track] is attached to the running capture. */
    internal fun precallCameraDims(track: CustomStreamTrack): Triple<Int, Int, Int>? =
        cameraCapture?.takeIf { isCameraTrackAttached(track) }?.pushedDims()
            ?.let { Triple(it.width, it.height, it.frameRate) }

    suspend fun pubsubGetMessagesForTopic(topic: String) = withContext(ioDispatcher) {
        VideoSDKBridge.nativePubsubGetMessagesForTopic(topic)
    }

    suspend fun pubsubPublish(
        topic: String,
        message: String,
        configJson: String? = null,
        payloadJson: String? = null,
    ) {
        VideoSDKErrorHydrator.runFfi { VideoSDKBridge.nativePubsubPublish(topic, message, configJson, payloadJson) }
    }

    suspend fun pubsubSubscribe(topic: String, optionsJson: String? = null, subscriptionId: String? = null) {
        VideoSDKErrorHydrator.runFfi { VideoSDKBridge.nativePubsubSubscribe(topic, optionsJson, subscriptionId) }
    }

    /**
     * A native value of 1 means unavailable. Any other value, or a throw, reports false.
     */
    fun pubsubTransportUnavailable(): Boolean =
        runCatching { VideoSDKBridge.nativePubsubIsTransportUnavailable() == 1 }.getOrElse {
            SdkLog.e("Client", "pubsubTransportUnavailable threw", it)
            false
        }

    suspend fun pubsubUnsubscribe(topic: String) {
        withContext(ioDispatcher) { pubsubUnsubscribeBody(topic) }
    }

    suspend fun realtimeStoreGet(key: String) = withContext(ioDispatcher) { realtimeStoreGetBody(key) }

    suspend fun realtimeStoreObserve(key: String) {
        VideoSDKErrorHydrator.runFfi { VideoSDKBridge.nativeRealtimeStoreObserve(key) }
    }

    suspend fun realtimeStoreSet(key: String, value: String) {
        VideoSDKErrorHydrator.runFfi { VideoSDKBridge.nativeRealtimeStoreSet(key, value) }
    }

    suspend fun realtimeStoreStopObserve(key: String) {
        VideoSDKErrorHydrator.runFfi { VideoSDKBridge.nativeRealtimeStoreStopObserve(key) }
    }

    suspend fun refreshConnection() {
        SdkLog.i("Client", "refreshConnection()")
        VideoSDKErrorHydrator.runFfi { VideoSDKBridge.nativeRoomRefreshConnection() }
    }

    /** The app released its camera track; an unpublished capture it owned is closed. */
    internal fun releaseCameraTrack(track: CustomStreamTrack) {
        // The close is scheduled only when release reports true. closeCameraAsync checks ownership
        // again under the lock before stopping anything.
        if (!cameraOwnership.release(track)) {
            return
        }
        SdkLog.i("Client", "releaseCameraTrack: closing the unpublished camera off the caller's thread")
        closeCameraAsync()
    }

    /**
     * Tears down every local source in a fixed order: mic, system audio, screen share, the share
     * tap, playback and finally the camera. The stops of the first four are each wrapped, so a
     * failure in one is logged and the rest still run.
     */
    suspend fun releaseLocalCapture() {
        withContext(ioDispatcher) {
            SdkLog.i("Client", "releaseLocalCapture()")
            synchronized(micLock) {
                runCatching { micCapture?.stop() }.onFailure { SdkLog.e("Client", "mic stop failed", it) }
                // The loss handler is cleared so a late capture-lost callback from the dropped
                // MicCapture cannot unpublish the mic.
                micCapture?.onCaptureLost = null
                micCapture = null
                micOwnership.closed()
            }
            runCatching { systemAudioCapture?.stop() }
                .onFailure { SdkLog.e("Client", "system-audio stop failed", it) }
            systemAudioCapture = null
            runCatching { screenShareCapture?.stop() }
                .onFailure { SdkLog.e("Client", "share stop failed", it) }
            screenShareCapture = null
            runCatching { LocalShareTap.clear() }
                .onFailure { SdkLog.e("Client", "share tap clear failed", it) }
            stopPlayback()
            releaseCameraCapture()
        }
    }

    /** The app released its mic track; an unpublished capture it owned is closed. */
    internal fun releaseMicTrack(track: CustomStreamTrack) {
        // Mic counterpart of releaseCameraTrack. The scheduled close checks micOwnership again
        // before stopping.
        if (!micOwnership.release(track)) {
            return
        }
        SdkLog.i("Client", "releaseMicTrack: closing the unpublished mic off the caller's thread")
        closeMicAsync()
    }

    suspend fun removeParticipant(peerId: String) {
        withContext(ioDispatcher) { removeParticipantBody(peerId) }
    }

    suspend fun requestMediaRelay(roomId: String, token: String, kinds: List<String>) {
        SdkLog.i("Client", "requestMediaRelay(mid=$roomId, kinds=$kinds)")
        // An empty list is sent as "[]". For example, ["video","audio"] becomes
        // ["video","audio"].
        val kindsJson = if (kinds.isEmpty()) {
            "[]"
        } else {
            val array = JSONArray()
            for (kind in kinds) {
                array.put(kind)
            }
            array.toString()
        }
        VideoSDKErrorHydrator.runFfi { VideoSDKBridge.nativeRoomRequestMediaRelay(roomId, token, kindsJson) }
    }

    /**
     * Clears only the 16-event replay cache, so new collectors no longer see past events. Events
     * already buffered for existing collectors are still delivered.
     */
    fun resetEventReplay() {
        _events.resetReplayCache()
        SdkLog.d("Client", "event replay cache cleared")
    }

    suspend fun respondEntry(peerId: String, decision: String) {
        SdkLog.i("Client", "respondEntry($peerId, $decision)")
        VideoSDKErrorHydrator.runFfi { VideoSDKBridge.nativeRoomRespondEntry(peerId, decision) }
    }

    /** Re-publishes the microphone with [rebuiltConfig] in its media meta. */
    suspend fun restoreMic(rebuiltConfig: JSONObject = JSONObject()): Result<Int> =
        withContext(ioDispatcher) {
            SdkLog.i("Client", "restoreMic()")
            runCatching {
                // The capture starts and is marked published under micLock before the native
                // restore. A preview that opens in the meantime therefore shares the mic instead
                // of taking it over.
                synchronized(micLock) {
                    startMicCapture(push = true)
                    micOwnership.markPublished()
                }
                val mm = mediaMeta(Manifest.permission.RECORD_AUDIO, null, rebuiltConfig)
                val rc = VideoSDKBridge.nativeRoomRestoreMicWithMeta(mm)
                // Only negative codes are errors; zero and positive codes are returned to the
                // caller.
                if (rc < 0) VideoSDKErrorHydrator.throwIfError(rc)
                rc
            }.onFailure { reportMicFailure(it) }
        }

    /** Re-publishes the webcam with [rebuiltConfig] in its media meta. */
    suspend fun restoreWebcam(
        width: Int?,
        height: Int?,
        fps: Int?,
        facing: String?,
        deviceId: String?,
        rebuiltConfig: JSONObject = JSONObject(),
    ): Result<Int> = withContext(ioDispatcher) {
        SdkLog.i("Client", "restoreWebcam($width x $height @ $fps, facing=$facing, deviceId=$deviceId)")
        runCatching {
            // The capture starts before the native side publishes again.
            synchronized(cameraLock) {
                startCameraCapture(width, height, fps, facing, deviceId)
                cameraOwnership.markPublished()
            }
            val mm = mediaMeta(Manifest.permission.CAMERA, null, rebuiltConfig)
            // As in restoreMic, only a negative code is hydrated into an exception, and other
            // codes are returned.
            val rc = VideoSDKBridge.nativeRoomRestoreWebcamWithMeta(mm)
            if (rc < 0) VideoSDKErrorHydrator.throwIfError(rc)
            rc
        }
    }

    suspend fun resumeAllStreams(kind: String) {
        SdkLog.i("Client", "resumeAllStreams($kind)")
        VideoSDKErrorHydrator.runFfi { VideoSDKBridge.nativeRoomResumeAllStreams(kind) }
    }

    suspend fun send(text: String?, bytes: ByteArray?, reliable: Boolean) {
        // A null text is sent as an empty string, and bytes are passed through as given.
        VideoSDKErrorHydrator.runFfi { VideoSDKBridge.nativeRoomSend(text.orEmpty(), bytes, reliable) }
    }

    suspend fun setAttributes(name: String, value: String) = withContext(ioDispatcher) {
        VideoSDKBridge.nativeRoomSetAttributes(name, value)
    }

    suspend fun setAudioDevice(deviceId: String) = withContext(ioDispatcher) {
        VideoSDKBridge.nativeSetAudioDevice(deviceId)
    }

    suspend fun setAudioEncoderConfig(
        bitrateKbps: Int,
        dtxValid: Boolean,
        dtxOn: Boolean,
        fecValid: Boolean,
        fecOn: Boolean,
        stereoValid: Boolean = false,
        stereoOn: Boolean = false,
        maxPlaybackRateHz: Int = 0,
        ptimeMs: Int = 0,
    ) {
        withContext(ioDispatcher) {
            // Each Valid flag decides whether its paired value is sent or replaced by null. For
            // example, dtxValid=false with dtxOn=true passes null for DTX.
            setAudioEncoderConfig(
                bitrateKbps, dtxOn.takeIf { dtxValid }, fecOn.takeIf { fecValid }, stereoOn.takeIf { stereoValid },
                maxPlaybackRateHz, ptimeMs,
            )
        }
    }

    suspend fun setAudioEncoderProfile(profile: String) = withContext(ioDispatcher) {
        VideoSDKBridge.nativeSetAudioEncoderProfile(profile)
    }

    suspend fun setCameraDevice(deviceId: String?, facing: String?) = withContext(ioDispatcher) {
        // Null arguments are sent as empty strings.
        VideoSDKBridge.nativeSetCameraDevice(deviceId.orEmpty(), facing.orEmpty())
    }

    suspend fun setLogLevel(level: String): Result<Unit> = withContext(ioDispatcher) {
        // Unlike the runFfi-based methods, a failure comes back as a failed Result instead of
        // being thrown.
        runCatching { VideoSDKErrorHydrator.throwIfError(VideoSDKBridge.nativeSetLogLevel(level)) }
    }

    suspend fun setNoiseConfig(configJson: String) = withContext(ioDispatcher) {
        VideoSDKBridge.nativeSetNoiseConfig(configJson)
    }

    internal fun setPrecallPush(kind: String, on: Boolean) {
        SdkLog.i("Client", "setPrecallPush($kind, $on)")
        // "video" goes through the camera's setter and "audio" sets the mic's flag. With no
        // capture of that kind nothing happens, and any other kind is only logged.
        when (kind) {
            "video" -> cameraCapture?.setPrecallPush(on)
            "audio" -> micCapture?.precallPush = on
            else -> SdkLog.w("Client", "setPrecallPush: unknown kind '$kind'")
        }
    }

    suspend fun setQuality(peerId: String, quality: String) = withContext(ioDispatcher) {
        VideoSDKBridge.nativeParticipantSetQuality(peerId, quality)
    }

    suspend fun setScreenShareQuality(peerId: String, quality: String) = withContext(ioDispatcher) {
        VideoSDKBridge.nativeParticipantSetScreenShareQuality(peerId, quality)
    }

    suspend fun setVideoTrackConfig(configJson: String) = withContext(ioDispatcher) {
        VideoSDKBridge.nativeSetVideoTrackConfig(configJson)
    }

    suspend fun setViewPort(peerId: String, width: Int, height: Int) = withContext(ioDispatcher) {
        VideoSDKBridge.nativeParticipantSetViewPort(peerId, width, height)
    }

    suspend fun setWebcamQuality(layer: Int) {
        SdkLog.i("Client", "setWebcamQuality(layer=$layer)")
        VideoSDKErrorHydrator.runFfi { VideoSDKBridge.nativeRoomSetWebcamQuality(layer) }
    }

    suspend fun startHls(configJson: String? = null, transcriptionJson: String? = null) {
        SdkLog.i("Client", "startHls(configLen=${configJson?.length ?: 0})")
        // A null config is sent as "{}", while a null transcription stays null.
        VideoSDKErrorHydrator.runFfi { VideoSDKBridge.nativeRoomStartHls(configJson ?: "{}", transcriptionJson) }
    }

    suspend fun startLivestream(outputs: List<Pair<String, String>>, configJson: String? = null) {
        SdkLog.i("Client", "startLivestream(${outputs.size} outputs, config=${configJson != null})")
        // An empty output list returns without any native call.
        if (outputs.isEmpty()) {
            return
        }
        val array = JSONArray()
        // Each pair becomes an object with url and streamKey fields. For example, [("u1", "k1")]
        // sends [{"url":"u1","streamKey":"k1"}], and a null config is sent as "{}".
        for ((url, streamKey) in outputs) {
            val output = JSONObject()
            output.put("url", url)
            output.put("streamKey", streamKey)
            array.put(output)
        }
        VideoSDKErrorHydrator.runFfi { VideoSDKBridge.nativeRoomStartLivestream(array.toString(), configJson ?: "{}") }
    }

    fun startPlayback() {
        SdkLog.i("Client", "startPlayback()")
        // The playback helper is created once, and repeated calls start the same instance again.
        if (audioPlayback == null) {
            audioPlayback = AudioPlayback(appContext)
        }
        audioPlayback?.start()
    }

    suspend fun startRecording(
        webhookUrl: String? = null,
        awsDirPath: String? = null,
        configJson: String? = null,
        transcriptionJson: String? = null,
    ) {
        SdkLog.i(
            "Client",
            "startRecording(webhook=${webhookUrl != null}, configLen=${configJson?.length ?: 0})",
        )
        VideoSDKErrorHydrator.runFfi {
            VideoSDKBridge.nativeRoomStartRecording(webhookUrl, awsDirPath, configJson, transcriptionJson)
        }
    }

    suspend fun startSystemAudioCapture(projection: MediaProjection) {
        withContext(ioDispatcher) {
            SdkLog.i("Client", "startSystemAudioCapture()")
            runCatching {
                // Below API 29 only a warning is logged. Otherwise the previous capture is stopped
                // first, and the field is set only after the new capture has started. Every
                // failure is logged and never thrown.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    SdkLog.w("Client", "system-audio capture requires API 29+")
                } else {
                    systemAudioCapture?.stop()
                    val capture = SystemAudioCapture(appContext, projection)
                    capture.start()
                    systemAudioCapture = capture
                }
            }.onFailure { SdkLog.e("Client", "startSystemAudioCapture failed", it) }
        }
    }

    suspend fun startTranscription(configJson: String? = null) {
        SdkLog.i("Client", "startTranscription(configLen=${configJson?.length ?: 0})")
        VideoSDKErrorHydrator.runFfi { VideoSDKBridge.nativeRoomStartTranscription(configJson) }
    }

    suspend fun startTranslation(configJson: String? = null) {
        SdkLog.i("Client", "startTranslation(configLen=${configJson?.length ?: 0})")
        VideoSDKErrorHydrator.runFfi { VideoSDKBridge.nativeRoomStartTranslation(configJson) }
    }

    suspend fun startWhiteboard() {
        SdkLog.i("Client", "startWhiteboard()")
        VideoSDKErrorHydrator.runFfi { VideoSDKBridge.nativeRoomStartWhiteboard(null) }
    }

    suspend fun stopCameraCapture() {
        withContext(ioDispatcher) {
            SdkLog.i("Client", "stopCameraCapture()")
            // Keeps the CameraCapture object, unlike leave and releaseLocalCapture, which drop it.
            closeCameraCapture()
        }
    }

    suspend fun stopHls() {
        SdkLog.i("Client", "stopHls()")
        VideoSDKErrorHydrator.runFfi { VideoSDKBridge.nativeRoomStopHls() }
    }

    suspend fun stopLivestream() {
        SdkLog.i("Client", "stopLivestream()")
        VideoSDKErrorHydrator.runFfi { VideoSDKBridge.nativeRoomStopLivestream() }
    }

    suspend fun stopMediaRelay(roomId: String) {
        SdkLog.i("Client", "stopMediaRelay($roomId)")
        VideoSDKErrorHydrator.runFfi { VideoSDKBridge.nativeRoomStopMediaRelay(roomId) }
    }

    suspend fun stopMicCapture() {
        withContext(ioDispatcher) {
            SdkLog.i("Client", "stopMicCapture()")
            // Keeps the MicCapture object, which only releaseLocalCapture drops.
            closeMicCapture()
        }
    }

    fun stopPlayback() {
        SdkLog.i("Client", "stopPlayback()")
        // Stops the helper but keeps it, so startPlayback reuses the same instance.
        audioPlayback?.stop()
    }

    suspend fun stopRecording() {
        SdkLog.i("Client", "stopRecording()")
        VideoSDKErrorHydrator.runFfi { VideoSDKBridge.nativeRoomStopRecording() }
    }

    suspend fun stopSystemAudioCapture() {
        withContext(ioDispatcher) {
            SdkLog.i("Client", "stopSystemAudioCapture()")
            runCatching {
                systemAudioCapture?.stop()
                systemAudioCapture = null
            }.onFailure { SdkLog.e("Client", "stopSystemAudioCapture failed", it) }
        }
    }

    suspend fun stopTranscription() {
        SdkLog.i("Client", "stopTranscription()")
        VideoSDKErrorHydrator.runFfi { VideoSDKBridge.nativeRoomStopTranscription() }
    }

    suspend fun stopTranslation() {
        SdkLog.i("Client", "stopTranslation()")
        VideoSDKErrorHydrator.runFfi { VideoSDKBridge.nativeRoomStopTranslation() }
    }

    suspend fun stopWhiteboard() {
        SdkLog.i("Client", "stopWhiteboard()")
        VideoSDKErrorHydrator.runFfi { VideoSDKBridge.nativeRoomStopWhiteboard() }
    }

    suspend fun streamPause(consumerId: String) {
        SdkLog.i("Client", "streamPause($consumerId)")
        VideoSDKErrorHydrator.runFfi { VideoSDKBridge.nativeStreamPause(consumerId) }
    }

    suspend fun streamResume(consumerId: String) {
        SdkLog.i("Client", "streamResume($consumerId)")
        VideoSDKErrorHydrator.runFfi { VideoSDKBridge.nativeStreamResume(consumerId) }
    }

    suspend fun switchCamera() = withContext(ioDispatcher) {
        SdkLog.i("Client", "switchCamera()")
        // Ignored while the webcam is not capturing.
        if (!cameraSwitchAllowed("switchCamera")) return@withContext
        // The slot is claimed only after the capture check, so an ignored call never changes the
        // flag.
        beginCameraSwitch()
        // A throw from switchFacing goes through cameraSwitchFailed, which schedules the loss
        // handling and rethrows. The finally clears the flag whether the switch succeeded or
        // failed.
        try { cameraCapture?.switchFacing() } catch (e: Throwable) {
            SdkLog.e("Client", "switchCamera failed", e); cameraSwitchFailed(e)
        } finally { cameraSwitchInFlight.set(false) }
        // Gives the withContext block an explicit Unit value.
        Unit
    }

    suspend fun switchCameraToDevice(deviceId: String) {
        withContext(ioDispatcher) { SdkLog.i("Client", "switchCameraToDevice($deviceId)")
            if (!cameraSwitchAllowed("switchCameraToDevice")) return@withContext
            // Same flow as switchCamera, but targets the camera with the given device id.
            beginCameraSwitch()
            try { cameraCapture?.switchToDevice(deviceId) } catch (e: Throwable) { SdkLog.e("Client", "switchCameraToDevice failed", e); cameraSwitchFailed(e) }
            finally { cameraSwitchInFlight.set(false) } }
    }

    suspend fun switchTo(roomId: String, token: String, mode: String) {
        SdkLog.i("Client", "switchTo($roomId, mode=$mode)")
        VideoSDKErrorHydrator.runFfi { VideoSDKBridge.nativeRoomSwitchTo(roomId, token, mode) }
    }

    suspend fun unpin(peerId: String, kind: String = PinType.CAM.name) = withContext(ioDispatcher) {
        // Never throws for a bridge exception, which unpinParticipantFfi logs and turns into -1.
        // Otherwise the native code is returned as is.
        unpinParticipantFfi(peerId, kind)
    }

    suspend fun version() = withContext(ioDispatcher) {
        VideoSDKBridge.nativeVersion()
    }

    private companion object {
        @Deprecated("Use version()")
        const val SDK_VERSION = "3.0.4"
    }
}
