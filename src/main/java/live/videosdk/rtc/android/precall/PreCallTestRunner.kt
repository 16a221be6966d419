/*
 * Runs a pre-call test through the native bridge and lets the native core borrow local camera and
 * microphone tracks while the test runs. start claims the single activeRun slot by
 * compare-and-set, encodes the options as JSON and, on the IO scope, calls nativePrecallRun, which
 * returns only with the final reply. finish then settles the test, turns pushing off, stops opened
 * tracks the reply does not keep and frees the slot, and parseReply turns the reply into the
 * Outcome given to onOutcome. While that call is pending the core sends events through
 * handleEvent: stats go to the run's onStats, open requests open a track, register it in the
 * TestRun and answer through nativePrecallMediaOpened, and release requests stop a registered
 * track. The TestRun's closed flag, set by drain, makes opens that finish late stop their track
 * instead of registering it.
 */
package live.videosdk.rtc.android.precall

import android.content.Context
import android.os.Handler
import android.os.Looper

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import live.videosdk.rtc.android.Config
import live.videosdk.rtc.android.CustomCameraTrackConfig
import live.videosdk.rtc.android.CustomMicrophoneTrackConfig
import live.videosdk.rtc.android.CustomStreamTrack
import live.videosdk.rtc.android.EncodingLayer
import live.videosdk.rtc.android.VideoSDK
import live.videosdk.rtc.android.internal.ffi.VideoSDKBridge
import live.videosdk.rtc.android.internal.logging.SdkLog
import live.videosdk.rtc.android.lib.BitrateMode
import live.videosdk.rtc.android.lib.NoiseConfig
import live.videosdk.rtc.android.lib.VideoSDKError
import live.videosdk.rtc.android.lib.VideoSDKException
import live.videosdk.rtc.android.mediaDevice.FacingMode

import org.json.JSONObject

private const val TAG = "PreCall"

/**
 * Event names that handleEvent matches against the name the core sends.
 */
private const val EVENT_PROVIDED_MEDIA = "precall-provided-media"

private const val EVENT_OPEN_MEDIA = "precall-open-media"

private const val EVENT_RELEASE_MEDIA = "precall-release-media"

private const val EVENT_STATS = "precall-stats"

/**
 * Code used when the reply is null, unparseable, or a failure whose error block fromJson cannot
 * read.
 */
private const val FALLBACK_ERROR_CODE = "ERROR_PRECALL_TEST_FAILED"

/**
 * Code for a start call that finds another run in the slot.
 */
private const val ALREADY_RUNNING_ERROR_CODE = "ERROR_PRECALL_TEST_ALREADY_RUNNING"

private const val KIND_VIDEO = "video"

private const val KIND_AUDIO = "audio"

/**
 * Runs one pre-call test at a time through the native bridge.
 *
 * The core asks this runner to open a local camera or microphone
 * (`precall-open-media`); the runner opens it, registers it with the
 * active run and answers with `nativePrecallMediaOpened`.
 */
object PreCallTestRunner {

    /**
     * SupervisorJob keeps one failing launch (a run, an open request, a stop loop) from cancelling
     * the others; IO suits the blocking nativePrecallRun call.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Lazy, so the main-looper Handler is created on the first postToMain call.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    // At most one test runs per process.
    private val activeRun = AtomicReference<TestRun?>(null)

    /**
     * Thrown by openCamera and openMicrophone for an unknown encoderConfig name; openMedia reports
     * it as reason constraintNotSatisfied.
     */
    class UnsupportedPreset(message: String) : Exception(message)

    /**
     * Per-run state, created when a test starts and alive until its
     * outcome is known.
     *
     *  - `test` ties the stop signal to the run
     *  - `onStats` is the per-run stats callback
     *  - `opened` maps local kinds to tracks SDK-opened during the run
     *  - `closed` set when the run ends — late `precall-open-media`
     *    results are stopped, never leaked
     */
    internal class TestRun(
        val test: PreCallTest,
        val onStats: ((PreCallNetworkQuality) -> Unit)?
    ) {
        // Guarded by the TestRun monitor like opened; only drain sets it and nothing resets it, so
        // a TestRun serves one run.
        private var closed = false
        private val opened = HashMap<String, CustomStreamTrack>()

        // Closes the run and hands the caller every registered track; after this, register refuses
        // new tracks. finish is its caller.
        fun drain(): Map<String, CustomStreamTrack> = synchronized(this) {
            closed = true
            val copy = HashMap(opened)
            opened.clear()
            return copy
        }

        /// Returns false when the run already ended — the caller must
        /// stop the track it tried to register.
        fun register(kind: String, track: CustomStreamTrack): Boolean =
            synchronized(this) {
                if (closed) return false
                // A second open of the same kind replaces the first, and the replaced track is
                // stopped so it does not stay live with no owner; registering the same instance
                // again stops nothing.
                val old = opened.put(kind, track)
                if (old != null && old !== track) {
                    try { old.stop() } catch (_: Throwable) {}
                }
                return true
            }

        // Removes without stopping; releaseMedia stops the returned track.
        fun release(kind: String): CustomStreamTrack? = synchronized(this) {
            opened.remove(kind)
        }

        // A copy, so execute can read it outside the lock while opens may still arrive.
        fun snapshot(): Map<String, CustomStreamTrack> = synchronized(this) {
            HashMap(opened)
        }
    }

    /**
     * Completed also covers stopped runs (result.aborted is true); Failed carries the error given
     * to onOutcome.
     */
    interface Outcome {
        class Completed(val result: PreCallTestResult) : Outcome
        class Failed(val error: PreCallTestException) : Outcome
    }

    /** Start a pre-call test. [onOutcome] fires once with the result. */
    fun start(
        options: PreCallTestOptions,
        onStats: ((PreCallNetworkQuality) -> Unit)?,
        onOutcome: (PreCallTest, Outcome) -> Unit
    ): PreCallTest {
        // Handed back to the caller before the test runs, so it can be stopped at once.
        val testRef = PreCallTest()
        SdkLog.i(
            "PreCall",
            "start: audioOnly=${options.audioOnly} " +
                "samplingDuration=${options.samplingDuration ?: "default"} " +
                "videoTrack=${options.videoTrack != null} " +
                "audioTrack=${options.audioTrack != null} " +
                "videoConfig=${options.videoConfig != null} " +
                "audioConfig=${options.audioConfig != null}"
        )
        // Encoded before the slot is claimed, so a throw here leaves the slot untouched.
        val optionsJson = optionsJson(options)
        val run = TestRun(testRef, onStats)
        // Claim the single run slot before the test starts; fail fast
        // when another test holds it.
        while (true) {
            if (activeRun.compareAndSet(null, run)) break
            // compareAndSet fails both when another run holds the slot and when the slot was freed
            // between the two calls; re-reading get() retries only in the second case.
            if (activeRun.get() == null) continue
            SdkLog.w("PreCall", "start: a pre-call test is already running")
            // Settled at once, so a stopUntilSettled loop started on this refused test ends
            // instead of polling.
            testRef.settle()
            // The refusal is delivered through the scope like a normal outcome, so onOutcome never
            // runs inside start.
            scope.launch {
                onOutcome(
                    testRef,
                    Outcome.Failed(
                        PreCallTestException(
                            ALREADY_RUNNING_ERROR_CODE,
                            "A pre-call test is already running."
                        )
                    )
                )
            }
            return testRef
        }
        // execute holds this IO coroutine until the native run returns; onOutcome then runs on an
        // IO thread, and postToMain can move work to the main thread.
        scope.launch {
            val outcome = execute(options, optionsJson, run)
            onOutcome(testRef, outcome)
        }
        return testRef
    }

    /** Stops the test currently running, if any. */
    fun stopActive() {
        // Reads the slot without claiming it, so the run may be finishing at the same moment.
        val test = activeRun.get()?.test
        if (test == null) {
            SdkLog.i("PreCall", "stop requested (stopPreCallTest) — no test running")
        } else {
            test.stop()
        }
    }

    /**
     * Stop-button flow: keep asking the native side to stop, every
     * 100 ms, until the test settles.
     */
    fun stopUntilSettled(test: PreCallTest) {
        SdkLog.i("PreCall", "stop requested (settled=${test.isSettled})")
        scope.launch {
            while (!test.isSettled) {
                runCatching { VideoSDKBridge.nativePrecallStop(-1L) }
                    .onFailure { SdkLog.e("PreCall", "nativePrecallStop threw", it) }
                // Rechecked right after the call, so a stop that settled the test ends the loop
                // without another 100 ms wait.
                if (test.isSettled) return@launch
                delay(100)
            }
        }
    }

    /** Runs [block] on the main thread. */
    fun postToMain(block: () -> Unit) {
        // Handler.post queues block on the main looper, even when called from the main thread.
        mainHandler.post { block() }
    }

    private fun execute(
        options: PreCallTestOptions,
        optionsJson: String,
        run: TestRun
    ): Outcome {
        // Any failure of the native call ends the run without a reply.
        var reply: String? = null
        // Taken before the run is drained, so the report can hand back
        // the tracks opened during the test.
        var openedAtEnd: Map<String, CustomStreamTrack> = emptyMap()
        try {
            SdkLog.i("PreCall", "nativePrecallRun()")
            // The core's open, stats and release events arrive through handleEvent while this call
            // is still pending.
            reply = VideoSDKBridge.nativePrecallRun(optionsJson)
            // Taken only on success; after a throw, reply stays null and openedAtEnd stays empty,
            // which parseReply reports as a failure.
            openedAtEnd = run.snapshot()
        } catch (t: Throwable) {
            SdkLog.e("PreCall", "nativePrecallRun threw", t)
        } finally {
            // In finally, so tracks are stopped and the slot freed even when the bridge throws,
            // and the test is settled before onOutcome sees the parsed outcome.
            finish(run, reply, options)
        }
        return parseReply(reply, options, openedAtEnd).also { outcome ->
            logOutcome(outcome)
        }
    }

    /**
     * Settle the run, stop pushing, stop the SDK-opened tracks the
     * reply doesn't keep, and free the run slot.
     */
    private fun finish(run: TestRun, reply: String?, options: PreCallTestOptions) {
        val test = run.test
        // Settled first, so a running stopUntilSettled loop ends.
        test.settle()
        val vc = VideoSDK.clientOrNull()
        // Push is turned off for both kinds, whatever the run actually opened.
        vc?.setPrecallPush("video", false)
        vc?.setPrecallPush("audio", false)
        // A camera/mic that passed its self-test is handed back in the
        // report and stays live; with a provided track of that kind, the
        // SDK-opened one is stopped, as is the rest of the opened set.
        val kept = HashSet(keptKinds(reply))
        // A provided track is what testedTrack hands back, so an SDK-opened track of that kind is
        // dropped from kept and stopped. Example: camera status true, microphone status false, no
        // provided tracks gives kept = {video}; the drained audio track is stopped and the video
        // track stays live.
        if (options.videoTrack != null) kept.remove("video")
        if (options.audioTrack != null) kept.remove("audio")
        // drain marks the run closed, so any open finishing after this point stops its own track
        // in openMedia.
        for ((kind, track) in run.drain()) {
            if (kept.contains(kind)) continue
            SdkLog.w("PreCall", "the test left $kind open without handing it back — stopping it")
            try { track.stop() } catch (_: Throwable) {}
        }
        // Free the run slot only when this run still owns it.
        while (true) {
            // Retry while the slot still holds this run; stop as soon as it holds something else,
            // so a later run's claim is never cleared.
            if (activeRun.compareAndSet(run, null)) break
            if (activeRun.get() !== run) break
        }
    }

    private fun logOutcome(outcome: Outcome) {
        when (outcome) {
            is Outcome.Completed -> {
                val r = outcome.result
                // An aborted result is logged as stopped but is still a Completed outcome.
                SdkLog.i(
                    "PreCall",
                    "${if (r.aborted) "stopped" else "complete"}: " +
                        "duration=${r.testDuration}ms " +
                        "camera=${reportSummary(r.camera)} " +
                        "microphone=${reportSummary(r.microphone)} " +
                        "network=${r.networkQuality?.let { qualitySummary(it) } ?: "none"}"
                )
            }
            is Outcome.Failed ->
                SdkLog.e("PreCall", "error: ${outcome.error.code} ${outcome.error.message}")
        }
    }

    /** Opens a camera from the `config` of a `precall-open-media` request. */
    private suspend fun openCamera(context: Context, config: JSONObject): CustomStreamTrack? {
        // Reject an encoder preset the SDK doesn't know.
        val encName = config.stringOrNull("encoderConfig")
        // Checked against the video profile names before any camera lookup, so an unknown preset
        // fails with no device touched.
        if (encName != null && encName !in Config.videoProfileNames()) {
            throw UnsupportedPreset("unsupported camera encoderConfig $encName")
        }
        // An unknown camera id fails with no camera opened.
        val cameraId = config.stringOrNull("cameraId")
        // With no cameraId, matched stays null and null is passed as the device id.
        val matched = cameraId?.let { id ->
            VideoSDK.getCameras().firstOrNull { it.deviceId == id }
                ?: VideoSDKError.ERROR_CAMERA_NOT_FOUND.let { error ->
                    throw VideoSDKException(error.code, error.name, "No camera with id $id")
                }
        }
        // An explicit facingMode wins, then the matched camera's facing, then front. Example:
        // "Back" lowercases to back, while "side" falls through to the camera's own facing.
        val facingMode = when (config.stringOrNull("facingMode")?.lowercase()) {
            "environment", "back" -> FacingMode.back
            "user", "front" -> FacingMode.front
            else -> matched?.facingMode ?: FacingMode.front
        }
        // An unknown bitrate mode is dropped.
        val bitrateMode = config.stringOrNull("bitrateMode")?.let { value ->
            BitrateMode.values().firstOrNull { it.name.equals(value, ignoreCase = true) }
        }
        // Maps the wire name to the entry whose value equals it.
        val encoderConfig = config.stringOrNull("encoderConfig")?.let { name ->
            CustomCameraTrackConfig.entries.first { it.value == name }
        }
        // maxLayer is a layer count; a count with no matching EncodingLayer entry becomes null.
        val maxLayer = config.intOrNull("maxLayer")?.let { count ->
            EncodingLayer.entries.firstOrNull { it.count == count }
        }
        // Multi-stream unless the config says otherwise.
        val multiStream = config.booleanOrNull("multiStream") ?: true
        return VideoSDK.createCameraVideoTrack(
            encoderConfig,
            facingMode,
            multiStream,
            matched?.deviceId,
            maxLayer,
            bitrateMode
        )
    }

    private suspend fun openMicrophone(context: Context, config: JSONObject): CustomStreamTrack? {
        // Reject an encoder preset the SDK doesn't know.
        val encName = config.stringOrNull("encoderConfig")
        // Audio preset names are checked as keys of getAudioProfiles().
        if (encName != null && !Config.getAudioProfiles().has(encName)) {
            throw UnsupportedPreset("unsupported microphone encoderConfig $encName")
        }
        // JSON → [NoiseConfig]; absent keys keep NoiseConfig's default.
        val noise = config.optJSONObject("noiseConfig")?.let { n ->
            val def = NoiseConfig()
            // Without a noiseConfig object, noise stays null; an object holding only
            // echoCancellation false keeps the other two flags at NoiseConfig()'s values.
            NoiseConfig(
                noiseSuppression = n.booleanOrNull("noiseSuppression")
                    ?: def.noiseSuppression,
                echoCancellation = n.booleanOrNull("echoCancellation")
                    ?: def.echoCancellation,
                autoGainControl = n.booleanOrNull("autoGainControl")
                    ?: def.autoGainControl
            )
        }
        val encoderConfig = config.stringOrNull("encoderConfig")?.let { name ->
            CustomMicrophoneTrackConfig.entries.first { it.value == name }
        }
        // microphoneId is null when the key is absent, null or empty.
        return VideoSDK.createMicrophoneAudioTrack(
            encoderConfig,
            config.stringOrNull("microphoneId"),
            noise
        )
    }

    /** Handle one `precall-open-media` request from the core. */
    private suspend fun openMedia(payload: JSONObject) {
        // optLong and optString give 0 and an empty string for absent keys, so a malformed request
        // still gets a reply carrying those values.
        val requestId = payload.optLong("requestId")
        val kind = payload.optString("kind")
        val cfg = payload.optJSONObject("config") ?: JSONObject()
        val reply = JSONObject().put("kind", kind)
        val context = VideoSDK.appContextOrNull()
        val vc = VideoSDK.clientOrNull()
        // Read once, before the open; if the run ends while the open is in flight, register on
        // this TestRun refuses the track because drain has closed it.
        val run = activeRun.get()
        // Each path sets ok and, on failure, a reason; the reply is sent after the try, so each
        // request is answered even when opening throws.
        try {
            if (context == null || vc == null) {
                SdkLog.e("PreCall", "open $kind: VideoSDK.initialize() has not run")
                reply.put("ok", false).put("reason", "other")
            } else {
                val track: CustomStreamTrack? = when (kind) {
                    "video" -> openCamera(context, cfg)
                    "audio" -> openMicrophone(context, cfg)
                    else -> {
                        SdkLog.w("PreCall", "open: unknown kind '$kind'")
                        null
                    }
                }
                // A null track (including an unknown kind) or an ended one is reported as reason
                // other. When no run is active, or register refuses because drain already ran, the
                // else branch stops the track.
                if (track == null || track.isEnded) {
                    track?.let { try { it.stop() } catch (_: Throwable) {} }
                    reply.put("ok", false).put("reason", "other")
                } else if (run != null && run.register(kind, track)) {
                    // Push is turned on only after register succeeds, so the push-off in finish or
                    // releaseMedia covers it.
                    vc.setPrecallPush(kind, true)
                    reply.put("ok", true).put("live", true)
                    if (kind == "video") {
                        // The client's capture dimensions are preferred, with the track's width,
                        // height and frameRate as the fallback.
                        val dims = vc.precallCameraDims(track)
                            ?: Triple(track.width, track.height, track.frameRate)
                        reply.put("width", dims.first)
                            .put("height", dims.second)
                            .put("fps", dims.third)
                    }
                } else {
                    // The test ended while the open was in flight —
                    // the track has no owner; stop it.
                    SdkLog.w("PreCall", "open $kind finished after the test ended — stopping it")
                    try { track.stop() } catch (_: Throwable) {}
                    reply.put("ok", false).put("reason", "other")
                }
            }
        } catch (e: UnsupportedPreset) {
            SdkLog.w("PreCall", "open $kind failed: ${e.message}")
            reply.put("ok", false).put("reason", "constraintNotSatisfied")
        } catch (e: VideoSDKException) {
            SdkLog.w("PreCall", "open $kind failed: ${e.name} (${e.code})")
            // Example: an unknown cameraId throws ERROR_CAMERA_NOT_FOUND in openCamera and is
            // reported as notFound.
            reply.put("ok", false).put("reason", failureReason(e.code))
        } catch (t: Throwable) {
            SdkLog.e("PreCall", "open $kind threw", t)
            reply.put("ok", false).put("reason", "other")
        }
        SdkLog.i("PreCall", "open $kind -> $reply")
        // A failing bridge call is only logged; the run is not ended here.
        runCatching {
            VideoSDKBridge.nativePrecallMediaOpened(requestId, reply.toString())
        }.onFailure { SdkLog.e("PreCall", "nativePrecallMediaOpened threw", it) }
    }

    // ---- Wire encoding ----------------------------------------------------

    internal fun optionsJson(options: PreCallTestOptions): String {
        val obj = JSONObject()
        obj.put("token", options.token)
        // Left out when null rather than sent as a JSON null.
        options.samplingDuration?.let { obj.put("samplingDuration", it) }
        obj.put("audioOnly", options.audioOnly)
        // Without an SDK name override the core is told "Android".
        obj.put("sdkType", VideoSDK.sdkNameOverride ?: "Android")
        options.videoConfig?.let { obj.put("videoConfig", it.toJson()) }
        options.audioConfig?.let { obj.put("audioConfig", it.toJson()) }
        // Provided tracks are described, not passed: only their validity, liveness and settings
        // cross the bridge.
        options.videoTrack?.let { obj.put("videoTrack", providedVideoJson(it)) }
        options.audioTrack?.let { obj.put("audioTrack", providedAudioJson(it)) }
        return obj.toString()
    }

    private fun providedAudioJson(track: CustomStreamTrack): JSONObject {
        // valid needs a microphone-kind local track with an underlying track; live also needs it
        // not ended and attached as the client's mic track.
        val valid = track.localKind == CustomStreamTrack.LocalKind.MICROPHONE &&
            track.track != null
        val attached = valid && VideoSDK.clientOrNull()?.isMicTrackAttached(track) == true
        val obj = JSONObject()
            .put("valid", valid)
            .put("live", valid && track.isEnded.not() && attached)
        track.encoderConfig?.let { obj.put("encoderConfig", it) }
        track.noiseConfig?.let { obj.put("noiseConfig", noiseConfigJson(it)) }
        return obj
    }

    private fun providedVideoJson(track: CustomStreamTrack): JSONObject {
        val valid = track.localKind == CustomStreamTrack.LocalKind.CAMERA &&
            track.track != null
        // Capture dimensions come from the SDK client when it knows the
        // track; otherwise the track's own values are reported.
        val dims = if (valid) VideoSDK.clientOrNull()?.precallCameraDims(track) else null
        // live needs capture dimensions from the client; without them, width, height and fps fall
        // back to the track's own values and live is false.
        val obj = JSONObject()
            .put("valid", valid)
            .put("live", valid && track.isEnded.not() && dims != null)
            .put("width", dims?.first ?: track.width)
            .put("height", dims?.second ?: track.height)
            .put("fps", dims?.third ?: track.frameRate)
        track.encoderConfig?.let { obj.put("encoderConfig", it) }
        obj.put("multiStream", track.multiStream)
        // Sent lowercased, and openCamera matches bitrate mode names case-insensitively.
        obj.put("bitrateMode", track.bitrateMode.name.lowercase())
        track.maxLayer?.let { obj.put("maxLayer", it.count) }
        return obj
    }

    // ---- Wire decoding ----------------------------------------------------

    private fun parseReply(
        reply: String?,
        options: PreCallTestOptions,
        openedAtEnd: Map<String, CustomStreamTrack>
    ): Outcome {
        // A null reply means nativePrecallRun threw.
        if (reply == null) return Outcome.Failed(
            PreCallTestException(FALLBACK_ERROR_CODE, "The pre-call test returned no result.")
        )
        // Unparseable JSON is reported the same way as a missing reply.
        val obj = runCatching { JSONObject(reply) }.getOrNull()
            ?: return Outcome.Failed(
                PreCallTestException(FALLBACK_ERROR_CODE, "The pre-call test returned no result.")
            )
        // A missing ok counts as false.
        if (!obj.optBoolean("ok", false)) {
            val error = PreCallTestException.fromJson(obj.optJSONObject("error"))
                ?: PreCallTestException(FALLBACK_ERROR_CODE, "The pre-call test returned no result.")
            return Outcome.Failed(error)
        }
        // A missing result gives an empty object, so camera and microphone become null and are
        // logged as skipped.
        val result = obj.optJSONObject("result") ?: JSONObject()
        val cameraJson = result.optJSONObject("camera")
        val camera = cameraJson?.let {
            // Uses the same status rule as keptKinds, so the track handed back is either the
            // caller's provided track or one that finish left running.
            PreCallMediaReport(it, testedTrack(it, options.videoTrack, openedAtEnd["video"]))
        }
        val microphoneJson = result.optJSONObject("microphone")
        val microphone = microphoneJson?.let {
            PreCallMediaReport(it, testedTrack(it, options.audioTrack, openedAtEnd["audio"]))
        }
        return Outcome.Completed(
            PreCallTestResult(
                result,
                camera,
                microphone
            )
        )
    }

    /**
     * The track a passing report hands back: the provided track, else
     * the one opened during the test.
     */
    private fun testedTrack(
        report: JSONObject,
        provided: CustomStreamTrack?,
        opened: CustomStreamTrack?
    ): CustomStreamTrack? {
        // A failing or status-less report hands back no track; finish has already stopped any
        // SDK-opened track of that kind.
        if (!report.optBoolean("status", false)) return null
        return provided ?: opened
    }

    /**
     * The kinds whose `camera`/`microphone` block in a successful reply
     * has `status: true`; their tracks stay live past the reply.
     */
    internal fun keptKinds(reply: String?): Set<String> {
        // A null reply, bad JSON, ok false or a missing result all give an empty set, so finish
        // stops every opened track.
        val result = reply?.let {
            runCatching { JSONObject(it) }.getOrNull()
                ?.takeIf { o -> o.optBoolean("ok", false) }
                ?.optJSONObject("result")
        } ?: return emptySet()
        val kept = LinkedHashSet<String>()
        if (result.optJSONObject("camera")?.optBoolean("status", false) == true) kept.add("video")
        if (result.optJSONObject("microphone")?.optBoolean("status", false) == true) kept.add("audio")
        return kept
    }

    /**
     * Map a `VideoSDKError` code to the failure reason reported for an
     * open request.
     */
    internal fun failureReason(code: Int): String = when (code) {
        // Codes not listed here map to other.
        VideoSDKError.ERROR_CAMERA_ACCESS_DENIED_OR_DISMISSED.code,
        VideoSDKError.ERROR_MICROPHONE_ACCESS_DENIED_OR_DISMISSED.code,
        VideoSDKError.ERROR_CAMERA_PERMISSION_DENIED_BY_OS.code,
        VideoSDKError.ERROR_MICROPHONE_PERMISSION_DENIED_BY_OS.code,
        VideoSDKError.ERROR_CAMERA_ACCESS_DENIED.code,
        VideoSDKError.ERROR_MIC_ACCESS_DENIED.code -> "permissionDenied"
        VideoSDKError.ERROR_CAMERA_NOT_FOUND.code,
        VideoSDKError.ERROR_MICROPHONE_NOT_FOUND.code,
        VideoSDKError.ERROR_NO_WEBCAM_DEVICE_FOUND.code,
        VideoSDKError.ERROR_NO_MICROPHONE_DEVICE_FOUND.code,
        VideoSDKError.ERROR_INVALID_CUSTOM_TRACK_CONFIG.code -> "notFound"
        VideoSDKError.ERROR_CAMERA_IN_USE.code,
        VideoSDKError.ERROR_MICROPHONE_IN_USE.code -> "inUse"
        else -> "other"
    }

    private fun qualitySummary(quality: PreCallNetworkQuality): String {
        fun direction(label: String, d: PreCallDirectionQuality?): String {
            if (d == null) return "$label -"
            // Bitrate is shown in kbps by dividing by 1000; each missing field prints "-".
            val audio = d.audio?.let { a ->
                "A[${a.packetLoss ?: "-"}% ${a.jitter ?: "-"}ms ${a.bitrate?.let { it / 1000 } ?: "-"}kbps]"
            }
            val video = d.video?.let { v ->
                "V[${v.packetLoss ?: "-"}% ${v.jitter ?: "-"}ms ${v.bitrate?.let { it / 1000 } ?: "-"}kbps " +
                    "${v.fps ?: "-"}fps ${v.resolution ?: "-"}]"
            }
            // RTT prefers the video stats and falls back to audio.
            val rtt = d.video?.rtt ?: d.audio?.rtt
            // filterNotNull drops the audio or video part when that direction has no stats for it.
            return listOf(
                "$label q${d.quality}",
                "rtt=${rtt ?: "-"}",
                audio,
                video,
                "factors=${d.factors}"
            ).filterNotNull().joinToString(" ")
        }
        return "${direction("up", quality.uplink)} | ${direction("down", quality.downlink)}"
    }

    /**
     * A passing report prints ok plus codec and capture resolution, with null parts dropped; a
     * failure prints its error code, or null when there is none.
     */
    private fun reportSummary(report: PreCallMediaReport?): String = when {
        report == null -> "skipped"
        report.status -> listOfNotNull(
            "ok", report.codec, report.captureResolution
        ).joinToString("/")
        else -> "fail(${report.error?.code})"
    }

    /**
     * The has and isNull checks make a JSON null read as absent instead of optBoolean's false.
     */
    private fun JSONObject.booleanOrNull(key: String): Boolean? =
        if (has(key) && !isNull(key)) optBoolean(key) else null

    /**
     * As above; an absent or null key gives null rather than optInt's 0.
     */
    private fun JSONObject.intOrNull(key: String): Int? =
        if (has(key) && !isNull(key)) optInt(key) else null

    // Empty strings count as absent.
    private fun JSONObject.stringOrNull(key: String): String? =
        if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotEmpty() } else null

    // ---- Bridge events (core → SDK) ---------------------------------------

    /** Route `precall-stats` / `precall-provided-media` /
     * `precall-open-media` / `precall-release-media` to the run. */
    fun handleEvent(name: String, json: String) {
        // An unreadable payload is logged and dropped; the return carries the log call's Unit
        // value.
        val obj = runCatching { JSONObject(json) }.getOrNull()
            ?: return SdkLog.w("PreCall", "$name: unreadable payload")
        when (name) {
            EVENT_STATS -> deliverStats(obj)
            EVENT_PROVIDED_MEDIA -> {
                val kind = obj.optString("kind")
                val push = obj.optBoolean("push", false)
                SdkLog.i("PreCall", "provided $kind track: push=$push")
                // A provided track belongs to the caller, so only its push flag is toggled and
                // nothing is registered.
                VideoSDK.clientOrNull()?.setPrecallPush(kind, push)
            }
            // Launched, so handleEvent returns without waiting for the open to finish.
            EVENT_OPEN_MEDIA -> scope.launch { openMedia(obj) }
            EVENT_RELEASE_MEDIA -> releaseMedia(obj.optString("kind"))
            else -> SdkLog.d("PreCall", "unhandled event $name")
        }
    }

    private fun deliverStats(payload: JSONObject) {
        // Stats are parsed and logged even with no run active; only delivery needs a run.
        val quality = PreCallNetworkQuality(payload)
        SdkLog.i("PreCall", "stats: ${qualitySummary(quality)}")
        val run = activeRun.get() ?: return
        // A throwing handler is logged, and event handling goes on.
        run.onStats?.let { sink ->
            runCatching { sink(quality) }.onFailure {
                SdkLog.e("PreCall", "onStatsChange handler threw", it)
            }
        }
    }

    /** Stop pushing one kind and stop its SDK-opened track, if any. */
    private fun releaseMedia(kind: String) {
        SdkLog.i("PreCall", "release $kind")
        // Push is turned off even when no track is registered, for example for a provided track.
        VideoSDK.clientOrNull()?.setPrecallPush(kind, false)
        // Only SDK-opened tracks are stopped; release removes the track first, so drain in finish
        // will not hand it back again.
        val track = activeRun.get()?.release(kind) ?: return
        try { track.stop() } catch (_: Throwable) {}
    }
}
