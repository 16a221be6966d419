package live.videosdk.rtc.android.internal.capture

import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import live.videosdk.rtc.android.internal.ffi.VideoSDKBridge
import live.videosdk.rtc.android.internal.logging.SdkLog
import live.videosdk.rtc.android.internal.render.RendererBootstrap

import unnamed.ModeChangeCallback

/**
 * Wires the native effects runtime into the camera path.
 *
 * [start] brings the native graph up on a dedicated [HandlerThread] using the shared EGL
 * context from [RendererBootstrap], and returns the capture [Surface] the camera should
 * target — or null when the graph did not come up. Camera frames arrive on a
 * `SurfaceTexture` and are pushed into the native graph together with their sampling matrix
 * and timestamp. [stop] tears everything down.
 */
object EffectsGraph {
    private const val TAG = "EffectsGraph"

    // Shared between the caller's thread and the graph thread "videosdk-effects".
    @Volatile
    var appliedConfigJson: String = ""
        private set

    private const val LATCH_MS = 3_000L
    private var thread: HandlerThread? = null
    @Volatile
    private var handler: Handler? = null
    private var surfaceTexture: SurfaceTexture? = null

    /** The capture [Surface], or null when the graph isn't up. */
    @Volatile
    var cameraSurface: Surface? = null
        private set

    @Volatile
    var active: Boolean = false
        private set

    /** Display/device rotation forwarded to the native preview. */
    @Volatile
    private var previewRotation: Int = 0

    /**
     * The preview surface most recently attached (only valid surfaces are kept), re-attached
     * when the graph comes up.
     */
    @Volatile
    private var previewSurface: Surface? = null

    /** Capture rotation for the current session, pushed with every frame. */
    @Volatile
    private var sensorOrientation: Int = 0

    /** One-shot hook run on the graph thread before the first frame is pushed. */
    @Volatile
    private var beforeFirstFrame: ModeChangeCallback? = null

    @Volatile
    private var loggedTransform = false

    /** Reused sampling matrix, filled on the graph thread for each frame. */
    private val transform = FloatArray(16)

    /**
     * Tear down any previous graph, bring a new one up on the graph thread and wait up to
     * [LATCH_MS] for it. Returns the capture [Surface], or null when the graph isn't active.
     */
    fun start(
        configJson: String,
        captureWidth: Int,
        captureHeight: Int,
        outputWidth: Int,
        outputHeight: Int,
        sensorOrientation: Int,
        onFirstFrame: ModeChangeCallback,
    ): Surface? {
        // start always tears down any previous graph, so a second call replaces it. stop clears
        // beforeFirstFrame, which is why the hook is set after this call.
        stop()
        this.sensorOrientation = sensorOrientation
        beforeFirstFrame = onFirstFrame
        loggedTransform = false

        val t = HandlerThread("videosdk-effects").apply { start() }
        val h = Handler(t.looper)
        thread = t
        handler = h

        val latch = CountDownLatch(1)
        h.post {
            // Falls back to 0 when the shared EGL context cannot be read, and init then receives
            // 0.
            val shared = runCatching { RendererBootstrap.eglContext.nativeEglContext }.getOrDefault(0L)
            runCatching {
                appliedConfigJson = VideoSDKBridge.nativeEffectsInit(
                    configJson,
                    shared,
                    captureWidth,
                    captureHeight,
                    outputWidth,
                    outputHeight,
                )
                // active stays false on this path, so start calls stop and returns null.
                if (!VideoSDKBridge.nativeEffectsGraphEnabled()) {
                    SdkLog.w(TAG, "graph did not come up: $appliedConfigJson")
                    return@runCatching
                }
                val texName = VideoSDKBridge.nativeEffectsCameraTextureName()
                // The runtime is already initialised here, so it is shut down before giving up.
                if (texName <= 0) {
                    SdkLog.e(TAG, "no camera texture from the runtime")
                    VideoSDKBridge.nativeEffectsShutdown()
                    return@runCatching
                }
                // start gave up waiting and stopped this graph: the shutdown it queued runs after
                // this task, so nothing is set up on the shared state.
                if (handler !== h) return@runCatching
                val st = SurfaceTexture(texName)
                // Camera buffers arrive at the capture size.
                st.setDefaultBufferSize(captureWidth, captureHeight)
                // The listener is bound to h, so onFrameAvailable runs on the graph thread,
                // serialised with init and with the shutdown task posted by stop.
                st.setOnFrameAvailableListener(SurfaceTexture.OnFrameAvailableListener(::onFrameAvailable), h)
                surfaceTexture = st
                cameraSurface = Surface(st)
                // Both cameraSurface and surfaceTexture are set before active, so a caller seeing
                // active also sees the surface.
                active = true
                // Re-attach a preview surface registered before the graph came up.
                previewSurface?.let { setPreview(it) }
                sendPreviewRotation()
                SdkLog.i(
                    TAG,
                    "graph up: capture ${captureWidth}x$captureHeight -> output ${outputWidth}x$outputHeight, " +
                        "rotation=${sensorOrientation}°, tex=$texName",
                )
            }.onFailure { SdkLog.e(TAG, "effects init threw", it) }
            // Counted down on success, early return and failure alike. start waits the full
            // LATCH_MS only when the graph thread stalls.
            latch.countDown()
        }
        try {
            // On timeout start carries on, and active alone decides the result.
            if (!latch.await(LATCH_MS, TimeUnit.MILLISECONDS)) {
                SdkLog.w(TAG, "effects init timed out")
            }
        } catch (e: InterruptedException) {
            // Restores the interrupt flag that await cleared.
            Thread.currentThread().interrupt()
        }

        // Releases the graph thread and any half-built state when init failed or timed out.
        if (!active) {
            stop()
            return null
        }
        return cameraSurface
    }

    /** Runs on the graph thread for each camera frame. */
    private fun onFrameAvailable(st: SurfaceTexture) {
        // Skips frames delivered after stop cleared active but before the listener was detached.
        if (!active) return
        runCatching { st.updateTexImage() }
            .onFailure {
                SdkLog.w(TAG, "updateTexImage threw", it)
                // Non-local return: a frame whose texture was not updated is never pushed.
                return
            }
        // Run the one-shot hook before the first frame crosses into the native graph.
        beforeFirstFrame?.let {
            // Cleared before invoking, so a hook that throws still runs only once.
            beforeFirstFrame = null
            runCatching { it.invoke() }
                .onFailure { t -> SdkLog.e(TAG, "first-frame hook threw", t) }
        }
        // The sampling matrix and the frame's own timestamp are passed through unchanged.
        st.getTransformMatrix(transform)
        if (!loggedTransform) {
            loggedTransform = true
            SdkLog.i(TAG, "SurfaceTexture matrix=${transform.joinToString(",", prefix = "", postfix = "")} rotation=$sensorOrientation")
        }
        // sensorOrientation is read per frame, so setSensorOrientation takes effect on the next
        // frame.
        VideoSDKBridge.nativeEffectsPushOesFrame(transform, sensorOrientation, st.timestamp)
    }

    /**
     * Tear everything down. Safe to call when not started. Blocks up to [LATCH_MS] until the
     * graph thread has shut the runtime down.
     */
    fun stop() {
        // Fields are cleared before teardown, so a repeated stop finds no handler and takes the
        // direct path.
        val h = handler
        val t = thread
        handler = null
        thread = null
        active = false
        beforeFirstFrame = null
        val st = surfaceTexture
        val cs = cameraSurface
        surfaceTexture = null
        cameraSurface = null
        // With no graph thread to post to, teardown runs on the caller's thread. This path also
        // runs when start was never called.
        if (h == null) {
            runCatching { VideoSDKBridge.nativeEffectsShutdown() }
            runCatching { cs?.release() }
            runCatching { st?.release() }
            t?.quitSafely()
            return
        }
        val latch = CountDownLatch(1)
        h.post {
            // The listener is detached first so no frame callback touches the texture after
            // release.
            runCatching { st?.setOnFrameAvailableListener(null) }
            runCatching { VideoSDKBridge.nativeEffectsShutdown() }
            runCatching { cs?.release() }
            runCatching { st?.release() }
            latch.countDown()
        }
        try {
            if (!latch.await(LATCH_MS, TimeUnit.MILLISECONDS)) {
                SdkLog.w(TAG, "effects shutdown latch timeout")
            }
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        }
        // Quit only after the shutdown task ran or timed out, so a still-queued task is not
        // dropped.
        t?.quitSafely()
        SdkLog.i(TAG, "graph down")
    }

    // ----- Headless self-test -------------------------

    /**
     * Runs the native effects self-test on the graph thread and returns its JSON summary.
     * Waits up to 30 s. Requires the graph thread ([start] must have run).
     */
    fun selfTest(): String {
        val h = handler ?: return "{\"ok\":false,\"reason\":\"effects thread is not running\",\"cases\":[]}"
        // This default is returned when the 30 s wait ends before the graph thread writes out.
        var out = "{\"ok\":false,\"reason\":\"timeout\",\"cases\":[]}"
        val latch = CountDownLatch(1)
        h.post {
            out = runCatching { VideoSDKBridge.nativeEffectsSelfTest() }
                .getOrElse {
                    // Escape the message so the summary stays valid JSON.
                    val reason = it.message.toString()
                        .replace("\\", "\\\\")
                        .replace("\"", "\\\"")
                        .replace("\n", "\\n")
                    "{\"ok\":false,\"reason\":\"$reason\",\"cases\":[]}"
                }
            latch.countDown()
        }
        // An interrupt ends the wait early and the current out is returned.
        runCatching { latch.await(30, TimeUnit.SECONDS) }
        return out
    }

    /** Forward a new preview rotation to the native preview when it changes. */
    fun setPreviewRotation(degrees: Int) {
        // An unchanged rotation is not re-sent to the runtime.
        if (degrees == previewRotation) return
        previewRotation = degrees
        sendPreviewRotation()
    }

    /** Report the capture rotation for the session. */
    fun setSensorOrientation(degrees: Int) {
        // No native call is made here. The value is pushed with the next frame.
        sensorOrientation = degrees
    }

    private fun sendPreviewRotation() {
        runCatching { VideoSDKBridge.nativeEffectsSetPreviewRotation(previewRotation) }
            .onFailure { SdkLog.w(TAG, "setPreviewRotation($previewRotation) failed", it) }
    }

    /** Detach the preview only if [surface] is the one currently attached. */
    fun clearPreviewIf(surface: Surface?) {
        if (surface != null && previewSurface === surface) {
            setPreview(null)
        }
    }

    /**
     * Attach a valid [surface] as the native preview, or detach it for null or an invalid
     * surface. Failures are logged, never thrown.
     */
    fun setPreview(surface: Surface?) {
        // An invalid surface is stored as null, so start will not re-attach it.
        previewSurface = surface?.takeIf { it.isValid }
        runCatching {
            if (surface != null && surface.isValid) {
                VideoSDKBridge.nativeEffectsAttachPreview(surface)
            } else {
                VideoSDKBridge.nativeEffectsDetachPreview()
            }
        }.onFailure { SdkLog.w(TAG, "setPreview threw", it) }
    }
}
