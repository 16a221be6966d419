/*
 * Runs one Camera2 capture from a `start*` call to `stop()` and feeds its frames to the native
 * video push. `start` and `startWithSpecificId` choose an id, snap the capture size, create a
 * dedicated HandlerThread, seed rotation tracking and prepare either the effects graph or an
 * ImageReader before `openCamera`. `onOpened` leads to `startCaptureSession`, whose `onConfigured`
 * installs the repeating request and settles `openSignal`, which releases `awaitOpen`. On the CPU
 * path each image runs through `onImageAvailable` and `handleFrame` to a direct native push or
 * `pushViaProcessor`, and the encoder is initialised lazily at post-rotation dims. Device errors,
 * configure failures and `stop()` all end in `cleanup`, which clears the camera fields that the
 * callbacks check and quits the camera thread.
 */
package live.videosdk.rtc.android.internal.capture

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.hardware.SensorManager
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.display.DisplayManager
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Range
import android.view.Display
import android.view.OrientationEventListener
import android.view.Surface
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import live.videosdk.rtc.android.VideoSDK
import live.videosdk.rtc.android.internal.ffi.VideoSDKBridge
import live.videosdk.rtc.android.internal.logging.SdkLog
import live.videosdk.rtc.android.lib.VideoSDKError
import live.videosdk.rtc.android.listeners.VideoFrameProcessor
import unnamed.CaptureDimensions
import videosdk.org.webrtc.JavaI420Buffer
import videosdk.org.webrtc.VideoFrame

private const val TAG = "Camera"

/**
 * Length of the orientation window, in milliseconds.
 */
private const val ORIENTATION_WINDOW_MS: Long = 300

/**
 * Camera2 + ImageReader video source.
 *
 * Captures YUV_420_888 frames from the device camera and routes them via one
 * of two paths:
 *  - [EffectsGraph] when an effects config is set; the graph's input surface
 *    is the capture target.
 *  - CPU path otherwise: ImageReader frames are pushed via
 *    `VideoSDKBridge.nativePushVideoCaptureYUV420_888`, optionally through an
 *    installed [VideoFrameProcessor].
 *
 * **Threading.** Camera state lives on `cameraHandler` (the camera
 * HandlerThread). [setTorch] marshals via `cameraHandler.post`; the blocking
 * `stop()` parks on a latch. `@Volatile` fields plus
 * `synchronized(encoderInitLock)` cover the rest.
 */
class CameraCapture(
    private val appContext: Context,
    private val width: Int = DEFAULT_WIDTH,
    private val height: Int = DEFAULT_HEIGHT,
    private val fps: Int = DEFAULT_FPS,
) {

    /**
     * Outcome of the camera open, settled once by whichever resolves first:
     * the capture session configuring, an asynchronous camera failure, or a
     * stop. Replaced at the start of every `start*` call.
     */
    internal class OpenSignal {
        /**
         * Count of one, so the first `countDown` releases every current waiter and makes every
         * later `await` return at once.
         */
        private val done = CountDownLatch(1)
        /**
         * Without this guard a second `complete` could overwrite `error` after a waiter had
         * already been released with the first outcome.
         */
        private val settled = AtomicBoolean(false)

        /**
         * `null` = the session configured (or the open was abandoned);
         * non-null = the camera open failed. Only valid once [await]
         * returns true.
         */
        @Volatile
        var error: VideoSDKError? = null
            /**
             * Written only by `complete`, before the latch counts down, so a waiter whose `await`
             * returned true reads the value from the call that settled the signal.
             */
            private set

        /**
         * Record the outcome and wake waiters. Idempotent — the FIRST call
         * settles the signal, later calls are ignored.
         */
        fun complete(failure: VideoSDKError?) {
            // The atomic check-and-mark lets exactly one caller win a race, for example `stop()`
            // on the caller thread against `onConfigured` on the camera thread.
            if (!settled.compareAndSet(false, true)) return
            // Stored before `countDown` so released waiters see it.
            error = failure
            done.countDown()
        }

        /**
         * Block up to [timeoutMs] for the signal to settle; returns false
         * if it did not settle in time or the wait was interrupted.
         */
        fun await(timeoutMs: Long): Boolean = try {
            // Returns true at once for a signal that has already settled, including the
            // pre-completed initial one the field starts with.
            done.await(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            // Restore the flag rather than propagate.
            Thread.currentThread().interrupt()
            // A false return makes `awaitOpen` treat an interrupt exactly like a timeout.
            false
        }
    }

    /** Signal for the in-flight / most-recent open; reset at each `start*`. */
    @Volatile private var openSignal: OpenSignal = OpenSignal().also { it.complete(null) }

    /** Invoked by [reportAsyncFailure] when the camera fails asynchronously. */
    @Volatile var onCameraFailure: ((VideoSDKError) -> Unit)? = null

    /** Whether the current session has ever reached `onConfigured`. */
    @Volatile
    private var sessionConfigured = false

    /**
     * Set by the `getAndSet` at the entry of each `start*` call, so a second start returns early.
     * `stop()` and every failure path clear it, and each camera callback checks it to discard late
     * events.
     */
    private val running = AtomicBoolean(false)
    /**
     * Reset by `cleanup` and `armEncoder` so that the next frame, or the next graph frame, runs
     * `initEncoder` again.
     */
    private val codecInitialized = AtomicBoolean(false)
    /** Synchronises `nativeVideoInit` with the 1-second retry throttle. */
    private val encoderInitLock = Any()
    /** Last `nativeVideoInit` attempt in ms; complements [encoderInitLock]. */
    @Volatile private var lastInitAttemptMs = 0L

    /**
     * Counts frames pushed since the last `cleanup`. It gates the rc warning, which covers frames
     * 1 to 9 only, because the check is `n < 10`.
     */
    private val frameCounter = AtomicLong(0)

    /** Worker thread + handler for camera operations. */
    private var cameraThread: HandlerThread? = null
    /**
     * A null value means no camera thread exists. `setTorch` then skips posting, and `stop()` runs
     * `cleanup` directly on the caller.
     */
    private var cameraHandler: Handler? = null

    /**
     * Assigned in `onOpened` and nulled by `cleanup`. `deviceCallback.isLive` and `onConfigured`
     * compare incoming devices against it by identity.
     */
    private var cameraDevice: CameraDevice? = null
    /**
     * Assigned only in `onConfigured` for the current device. `setTorchOnCameraThread` needs it to
     * be non-null before it re-issues a request.
     */
    private var captureSession: CameraCaptureSession? = null
    /**
     * Exists only on the CPU path. `startCaptureSession` creates no session when both this reader
     * and `graphSurface` are null.
     */
    private var imageReader: ImageReader? = null

    /** Active effects graph input surface; null when effects are off. */
    @Volatile private var graphSurface: Surface? = null

    /**
     * Currently-active target surfaces (CPU-path ImageReader + zero-or-one
     * local preview) or the graph surface. Populated in
     * [startCaptureSession] and re-used by [setTorch] so torch toggles keep
     * the same targets.
     */
    private var sessionTargets: List<Surface> = emptyList()

    /** Requested torch state; applied in [buildRequest]. */
    @Volatile private var torchOn = false

    /** Currently-open camera facing: `0 = front`, `1 = back`. */
    var currentFacing: Int = 0
        /**
         * Only the start paths and `onOpened` write it. `onOpened` replaces the requested facing
         * with the lens facing the opened camera actually reports.
         */
        private set

    /**
     * Sensor orientation in degrees, read off
     * `CameraCharacteristics.SENSOR_ORIENTATION` at open and used to
     * map device rotation onto [captureRotation].
     */
    @Volatile internal var sensorOrientation = 0

    /** Display service, used for the default display's rotation. */
    private val displayManager: DisplayManager by lazy {
        // Resolved on first use, which is normally `startOrientationTracking` during the first
        // start.
        appContext.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    }
    /** Debounce state machine for orientation changes; reseeded in [startOrientationTracking]. */
    internal var debounce = OrientationDebounce(ORIENTATION_WINDOW_MS, 0)
    /** The rotation currently applied to captured frames, clockwise degrees. */
    @Volatile private var captureRotation = 0
    /** Device rotation (0..3) behind [captureRotation]. */
    @Volatile private var deviceRotation = 0
    /** Device rotation proposed to [debounce]; committed when [settle] runs. */
    internal var pendingDeviceRotation = 0
    /**
     * Both listeners are kept so that `cleanup` can disable and unregister them.
     */
    private var orientationListener: OrientationEventListener? = null
    private var displayListener: DisplayManager.DisplayListener? = null
    /** Applies a debounced orientation change; posted via `handler.postDelayed`. */
    internal val settle = Runnable { settleOrientationOnCameraThread() }

    /** Set by [setPrecallPush]; read on the camera thread in [handleFrame]. */
    @Volatile private var precallPush = false

    /** Diagnostic counters; logged and reset about once per second via SdkLog.d. */
    private var pushFrames = 0
    /**
     * Total push time in nanoseconds across `pushFrames`. For example, 30 frames totalling
     * 45_000_000 ns log `push_ms=1.5`.
     */
    private var pushNs = 0L
    /**
     * Time spent per image in `onImageAvailable`, covering `handleFrame` as well as the push. All
     * of these counters are touched only on the camera thread.
     */
    private var frameCostNs = 0L
    private var frameCostFrames = 0
    private var readerCallbacks = 0
    /**
     * Wall-clock time in milliseconds of the last tick log. Because it starts at 0, the first
     * frame always logs.
     */
    private var lastLogAt = 0L

    /** Cleared by [setPreviewOnly], set by [armEncoder]; starts armed. */
    @Volatile private var encoderArmed = true

    /**
     * Shared by both start paths. Its callbacks arrive on the handler passed to `openCamera`,
     * which is the camera thread.
     */
    private val deviceCallback = object : CameraDevice.StateCallback() {
        // A late callback from an orphaned device (a replaced camera or a
        // front/back switch) can arrive after `pendingCameraId` has advanced
        // to a newer device. Accept only the live `cameraDevice`, or
        // (before onOpened) the in-flight `pendingCameraId`. Anything else
        // is stale: `return` BEFORE the `running` flip / cleanup / report,
        // so the live camera is never tripped.
        private fun isLive(device: CameraDevice): Boolean =
            running.get() && (device === cameraDevice ||
                (cameraDevice == null && device.id == pendingCameraId))

        override fun onOpened(device: CameraDevice) {
            // Only the device we last asked for while still running is kept.
            val expected = pendingCameraId
            // The id is compared, not the object, because `cameraDevice` is still unset here. For
            // example, after a front-to-back switch `pendingCameraId` holds the back id, so a late
            // `onOpened` for the front camera closes that device.
            if (!running.get() || device.id != expected) {
                SdkLog.w(TAG, "onOpened ${device.id} stale (want=$expected running=${running.get()}) — closing")
                device.close()
                return
            }
            SdkLog.i(TAG, "onOpened ${device.id}")
            // Once this is stored, `isLive` accepts this device by identity, and `onConfigured`
            // accepts sessions on it.
            cameraDevice = device
            // Resolve the actual lens facing of the opened device; fall
            // back to `currentFacing` when the lookup fails.
            val resolvedFacing = runCatching {
                val mgr = appContext.getSystemService(Context.CAMERA_SERVICE) as CameraManager
                mgr.getCameraCharacteristics(device.id)
                    .get(CameraCharacteristics.LENS_FACING)
            }.getOrNull() ?: currentFacing
            // LENS_FACING uses 0 for front and 1 for back, the same convention as `currentFacing`.
            // A missing key yields null and keeps the requested facing.
            currentFacing = resolvedFacing
            // Publish the captured device; failures here never break the open path.
            runCatching {
                // Any facing other than LENS_FACING_BACK, an external camera for instance, is
                // reported as "front".
                val capturedFacingMode =
                    if (resolvedFacing == CameraCharacteristics.LENS_FACING_BACK) "back" else "front"
                live.videosdk.rtc.android.VideoSDK.recordCapturedVideoDevice(
                    device.id, capturedFacingMode,
                )
            }
            // The device is stored before the session starts, so the `session.device !=
            // cameraDevice` test in `onConfigured` passes.
            startCaptureSession(device)
        }

        override fun onDisconnected(device: CameraDevice) {
            SdkLog.w(TAG, "onDisconnected ${device.id}")
            // The device is closed even when stale, so an orphaned device does not keep holding
            // the camera.
            device.close()
            if (!isLive(device)) return // stale/replaced device — ignore
            // `running` is cleared before `cleanup`, so frame handlers and session callbacks still
            // queued on this thread bail out.
            running.set(false)
            cleanup()
            // `asyncFailure` returns the initiation error before any session has configured, and
            // ERROR_WEBCAM_TRACK_ENDED afterwards.
            reportAsyncFailure(
                "CameraDevice.onDisconnected",
                asyncFailure(VideoSDKError.ERROR_VIDEO_SOURCE_INITIATION_FAILED),
            )
        }

        override fun onError(device: CameraDevice, error: Int) {
            SdkLog.e(TAG, "onError ${device.id} code=$error")
            device.close()
            if (!isLive(device)) return // stale/replaced device — ignore
            running.set(false)
            cleanup()
            // For example, ERROR_CAMERA_IN_USE maps to ERROR_CAMERA_IN_USE during the open, but to
            // ERROR_WEBCAM_TRACK_ENDED once a session has run.
            reportAsyncFailure(
                "CameraDevice.onError code=$error",
                asyncFailure(stateCallbackFailure(error)),
            )
        }
    }

    /**
     * Re-create the capture session on the open device with the current
     * targets (e.g. after the local preview surface changed). No device
     * close/reopen.
     */
    private fun reconfigureSession(newPreview: Surface?) {
        // Runs on the camera thread, either posted by the preview listener or called from
        // `settleOrientationOnCameraThread`.
        val device = cameraDevice ?: return
        if (!running.get()) return
        SdkLog.i(TAG, "reconfigureSession (preview=${if (newPreview == null) "null" else "set"})")
        runCatching { captureSession?.close() }
        // Nulled so that a torch toggle arriving before the new `onConfigured` finds no session
        // and skips the request.
        captureSession = null
        // `startCaptureSession` reads `LocalPreviewSurface.current()` again for itself, so
        // `newPreview` is used only in the log line.
        startCaptureSession(device)
    }

    private fun buildRequest(device: CameraDevice, targets: List<Surface>): CaptureRequest {
        // A fresh request is built from `torchOn` and `fps` each time. The AE range is
        // `[min(max(fps/2, 15), fps), fps]`, so fps=10 gives [10,10], fps=15 gives [15,15], fps=30
        // gives [15,30] and fps=60 gives [30,60].
        val builder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
        // Every target must be one of the session's configured surfaces. Callers therefore pass
        // `sessionTargets` or the list the session was created with.
        for (s in targets) builder.addTarget(s)
        // Floor the AE range at 15 fps, or at fps itself below 15: a lower bound above the upper
        // one makes Range throw.
        builder.set(
            CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
            Range(kotlin.math.min(kotlin.math.max(fps / 2, 15), fps), fps),
        )
        // Continuous-video autofocus keeps refocusing on its own, without any AF trigger request.
        builder.set(
            CaptureRequest.CONTROL_AF_MODE,
            CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO,
        )
        // When the torch is off, FLASH_MODE is left unset, so the preview template's default
        // applies.
        if (torchOn) builder.set(
            CaptureRequest.FLASH_MODE,
            CaptureRequest.FLASH_MODE_TORCH,
        )
        return builder.build()
    }

    /**
     * Tear down the graph, session, camera, reader and orientation tracking
     * and reset the encoder state. Safe to call repeatedly.
     *
     * The preview listener is cleared first so no new reconfigure is
     * requested while the camera is being closed.
     */
    private fun cleanup() {
        // 1. Unregister the preview listener.
        LocalPreviewSurface.setListener(null)

        // 2. Stop the effects graph before the capture session.
        if (graphSurface != null) {
            // Cleared before stopping, so `isGraphCapture` and the graph branch in `armEncoder`
            // stop applying immediately.
            graphSurface = null
            // The stop is wrapped so that a throw cannot skip the session and camera closes that
            // follow.
            runCatching { EffectsGraph.stop() }
        }

        // 3. Close the capture session and camera.
        runCatching { captureSession?.close() }
        // With the session nulled, a torch request still queued on this thread finds nothing and
        // returns.
        captureSession = null
        runCatching { cameraDevice?.close() }
        cameraDevice = null
        // The reader is closed after the session and camera that target its surface.
        runCatching { imageReader?.close() }
        imageReader = null
        sessionTargets = emptyList()
        // The torch state is reset so the next start builds its first request with the torch off.
        torchOn = false
        // Stop rotation tracking and drop the orientation listeners.
        orientationListener?.disable()
        orientationListener = null
        displayListener?.let { displayManager.unregisterDisplayListener(it) }
        displayListener = null
        // Any queued `settle` is dropped, so it cannot run against a later capture's state.
        cameraHandler?.removeCallbacks(settle)

        // When this runs on the camera thread, the current message still completes. This is what
        // lets `cleanupAndCountDown` release its latch afterwards.
        cameraThread?.quitSafely()
        cameraThread = null
        cameraHandler = null
        // The encoder flag and throttle are reset so the next capture initialises the encoder on
        // its first frame, with no one-second wait.
        codecInitialized.set(false)
        lastInitAttemptMs = 0L
        frameCounter.set(0)
    }

    private fun handleFrame(image: Image) {
        // Frames are dropped unless the capture is running and either the encoder is armed or
        // precall push is on. After `setPreviewOnly` with `setPrecallPush(true)`, frames are still
        // pushed, but the encoder is never initialised here.
        if (!running.get() || !(encoderArmed || precallPush)) return

        val frameWidth = image.width
        val frameHeight = image.height

        // Init the encoder at the frame's POST-ROTATION dims.
        if (encoderArmed && !codecInitialized.get()) {
            // `outputDims` swaps width and height for 90° and 270°. A 640x480 frame at rotation 90
            // initialises the encoder at 480x640.
            val (encW, encH) = outputDims(frameWidth, frameHeight, captureRotation)
            val sensor = sensorOrientation
            val rot = captureRotation
            initEncoder(encW, encH, "first frame ${frameWidth}x$frameHeight (sensor=${sensor}°, rotation=${rot}°) codec=VP8")
        }

        val planes = image.planes
        // YUV_420_888 images carry three planes. The guard skips any other shape rather than
        // indexing past the array.
        if (planes.size < 3) {
            SdkLog.w(TAG, "unexpected plane count=${planes.size}, skipping")
            return
        }
        val yPlane = planes[0]
        val uPlane = planes[1]
        val vPlane = planes[2]
        val yBuf = yPlane.buffer
        val uBuf = uPlane.buffer
        val vBuf = vPlane.buffer
        val yRowStride = yPlane.rowStride
        val uRowStride = uPlane.rowStride
        val vRowStride = vPlane.rowStride
        // A pixel stride of 2 means the chroma samples are interleaved. A stride of 1 means each
        // chroma plane is planar.
        val uPixelStride = uPlane.pixelStride
        val vPixelStride = vPlane.pixelStride
        // Rotation and capture timestamp (µs) sent with the frame.
        val rotationDeg = captureRotation
        // `Image.timestamp` is in nanoseconds. For example, 1_234_567_000 ns becomes 1_234_567 µs.
        val capTsUs = image.timestamp / 1000L

        // The timer covers only the push, either the processor path or the direct native call.
        val pushT0 = System.nanoTime()
        // The processor is read on every frame, so installing or removing one takes effect on the
        // next frame.
        val processor = VideoSDK.videoFrameProcessor
        val rc = if (processor != null) {
            pushViaProcessor(
                proc = processor,
                yBuf = yBuf, yRowStride = yRowStride,
                uBuf = uBuf, uRowStride = uRowStride, uPixelStride = uPixelStride,
                vBuf = vBuf, vRowStride = vRowStride, vPixelStride = vPixelStride,
                w = frameWidth, h = frameHeight, rotation = rotationDeg,
                ptsUs = capTsUs,
            )
        } else {
            VideoSDKBridge.nativePushVideoCaptureYUV420_888(
                yBuf, yRowStride, uBuf, uRowStride, uPixelStride, vBuf, vRowStride, vPixelStride,
                frameWidth, frameHeight, rotationDeg, capTsUs,
            )
        }
        // Feeds the per-second average. `pushFrames` counts pushes in the current log window.
        pushNs += System.nanoTime() - pushT0
        pushFrames++

        val n = frameCounter.incrementAndGet()
        // A nonzero rc is logged only for the first 9 frames of each capture, to keep the log
        // quiet.
        if (rc != 0 && n < 10) SdkLog.w(TAG, "nativePushVideoCaptureYUV420_888 rc=$rc (frame=$n)")

        val now = System.currentTimeMillis()
        if (now - lastLogAt > 1000) {
            // The nanosecond sum is divided with integer arithmetic and then scaled to
            // milliseconds. A window with no frames shows "n/a" instead of dividing by zero.
            val pushMs = if (pushFrames > 0) "%.1f".format(pushNs / pushFrames / 1_000_000.0) else "n/a"
            val costMs = if (frameCostFrames > 0) "%.1f".format(frameCostNs / frameCostFrames / 1_000_000.0) else "n/a"
            // Reports whether this frame went through a processor. The `tee=false` field is a
            // fixed literal.
            val viaProcessor = processor != null
            SdkLog.d(
                TAG,
                "tick frame=$n rc=$rc" +
                    " yStride=$yRowStride uStride=$uRowStride uPixStride=$uPixelStride vPixStride=$vPixelStride" +
                    " tee=false proc=$viaProcessor" +
                    " cb=$readerCallbacks" +
                    " push_ms=$pushMs cost=${costMs}ms",
            )
            // Starting a new window resets every counter that feeds the averages.
            lastLogAt = now
            frameCostNs = 0; frameCostFrames = 0
            readerCallbacks = 0
            pushNs = 0; pushFrames = 0
        }
    }

    /**
     * Copy the planes into an I420 [VideoFrame], hand it to the installed
     * processor, and push the processed frame via `toI420()` + the same
     * [VideoSDKBridge.nativePushVideoCaptureYUV420_888] call the
     * unprocessed path uses. Returns the native rc, or -1 when the
     * processed frame cannot be converted.
     */
    private fun pushViaProcessor(
        proc: VideoFrameProcessor,
        yBuf: ByteBuffer, yRowStride: Int,
        uBuf: ByteBuffer, uRowStride: Int, uPixelStride: Int,
        vBuf: ByteBuffer, vRowStride: Int, vPixelStride: Int,
        w: Int, h: Int, rotation: Int, ptsUs: Long,
    ): Int {
        // A fresh buffer is allocated at the unrotated w×h for every frame. Rotation travels
        // separately as the VideoFrame's rotation field.
        val i420 = JavaI420Buffer.allocate(w, h)
        val dstY = i420.dataY
        val dstStrideY = i420.strideY

        // Y plane.
        dstY.clear()
        // When the destination stride equals the width, destination rows are contiguous and one
        // helper copies the plane. The source row stride is still honoured.
        if (dstStrideY == w) {
            // No padding in the destination — tight copy.
            YuvUtils.copyYPlaneTight(yBuf, yRowStride, w, h, dstY)
        } else {
            // Per-row copy into the padded destination.
            val rowBuf = ByteArray(w)
            // Row offsets are measured from the buffer's starting position. For example, with base
            // 0 and a row stride of 704, row 2 starts at 1408.
            val base = yBuf.position()
            for (r in 0 until h) {
                yBuf.position(r * yRowStride + base)
                yBuf.get(rowBuf, 0, w)
                // Destination row r starts at `r * dstStrideY`, and the padding bytes past w in
                // each row are left untouched.
                dstY.position(r * dstStrideY)
                dstY.put(rowBuf)
            }
        }

        // U + V: row-strided, possibly interleaved.
        i420.dataU.clear()
        // The source pixel stride is passed so that interleaved chroma, with stride 2, is unpacked
        // into the planar I420 U plane.
        YuvUtils.copyChromaPlaneTight(uBuf, uRowStride, uPixelStride, w, h, i420.dataU)
        i420.dataV.clear()
        YuvUtils.copyChromaPlaneTight(vBuf, vRowStride, vPixelStride, w, h, i420.dataV)
        // Reset source positions.
        yBuf.position(0); uBuf.position(0); vBuf.position(0)

        // This monotonic clock stamps only the frame given to the processor. The pushed timestamp
        // is still the camera's `ptsUs`.
        val ts = System.nanoTime()
        // `src` holds the freshly allocated buffer. Every exit below releases it, so the buffer
        // does not leak.
        val src = VideoFrame(i420, rotation, ts)
        // On a processor throw, log and pass the ORIGINAL frame through.
        val processed: VideoFrame = try {
            // The processor may return `src` itself or a different frame. The `!==` checks below
            // use that identity to avoid releasing `src` twice.
            proc.onFrameCaptured(src)
        } catch (t: Throwable) {
            SdkLog.w(TAG, "VideoFrameProcessor.onFrameCaptured threw — passing original frame through", t)
            src
        }

        // `toI420()` returns a reference that must be released after the
        // native side copies the planes. A null result or a throw drops
        // the frame with -1.
        val dst = try {
            processed.buffer.toI420()
        } catch (t: Throwable) {
            SdkLog.w(TAG, "toI420 threw — releasing and dropping frame", t)
            // A separate processed frame is released on its own, and `src` once, before the frame
            // is dropped.
            if (processed !== src) processed.release()
            src.release()
            return -1
        }
        if (dst == null) {
            SdkLog.w(TAG, "processed.buffer.toI420() returned null — releasing and dropping frame")
            if (processed !== src) processed.release()
            src.release()
            return -1
        }
        // The processed frame's rotation is pushed, so a processor can change the rotation. The
        // camera timestamp `ptsUs` is kept regardless.
        val rc = try {
            // Both pixel strides are 1 because I420 stores U and V as separate planar arrays.
            VideoSDKBridge.nativePushVideoCaptureYUV420_888(
                dst.dataY, dst.strideY,
                dst.dataU, dst.strideU, /* uPixelStride= */ 1,
                dst.dataV, dst.strideV, /* vPixelStride= */ 1,
                dst.width, dst.height,
                processed.rotation, ptsUs,
            )
        } finally {
            // Runs even when the native push throws, so every reference taken above is released.
            dst.release()
            if (processed !== src) processed.release()
            src.release()
        }
        return rc
    }

    /**
     * Registered on the camera handler, so frame handling and the diagnostic counters stay on one
     * thread.
     */
    private fun onImageAvailable(reader: ImageReader) {
        // Counts every callback, including those that return without an image.
        readerCallbacks++
        // Take only the newest image; older queued ones are dropped.
        val image = try { reader.acquireLatestImage() }
                    catch (t: Throwable) { SdkLog.w(TAG, "acquireLatestImage threw", t); return }
            ?: return
        // Cost is measured from after acquisition through `handleFrame`, including the push.
        val costT0 = System.nanoTime()
        try {
            handleFrame(image)
        } catch (t: Throwable) {
            SdkLog.e(TAG, "handleFrame threw", t)
        } finally {
            // Closing returns the image's slot to the reader. With a limit of 4 images, unclosed
            // images would starve `acquireLatestImage`.
            image.close()
            frameCostNs += System.nanoTime() - costT0
            frameCostFrames++
        }
    }

    /**
     * Initialise the encoder once. Attempts are throttled to one per
     * second until one succeeds, and serialised by [encoderInitLock].
     */
    private fun initEncoder(encW: Int, encH: Int, why: String) {
        // Callers include the camera thread (first frame), the graph's first-frame callback and
        // `armEncoder` on the caller's thread. The lock lets only one of them attempt at a time.
        synchronized(encoderInitLock) {
            // Checked inside the lock, so a caller that waited while another succeeded returns
            // without a second native init.
            if (codecInitialized.get()) return
            val now = System.currentTimeMillis()
            // Example: an attempt at t=10_000 that failed blocks a frame at t=10_400, and the next
            // try happens at t=11_001 or later. After a reset to 0, the first attempt always
            // passes.
            if (now - lastInitAttemptMs < 1000) return
            lastInitAttemptMs = now
            // `0` = VP8
            val rc = VideoSDKBridge.nativeVideoInit(encW, encH, fps, /* codec */ 0)
            SdkLog.i(TAG, "$why: nativeVideoInit(${encW}x${encH}@$fps) -> $rc")
            // Only rc 0 marks the encoder ready. Any other rc leaves it unset, so a later frame
            // retries after the throttle window.
            if (rc == 0) codecInitialized.set(true)
        }
    }

    /** Capture dims after rotation — the size the graph outputs and the encoder receives. */
    private fun graphOutputDims(): Pair<Int, Int> = outputDims(captureWidth, captureHeight, captureRotation)

    /** Pushed frame dims (capture dims after rotation) plus the target fps. */
    fun pushedDims(): CaptureDimensions {
        // Built from the snapped capture size, not the requested size, after rotation.
        val (w, h) = graphOutputDims()
        return CaptureDimensions(w, h, fps)
    }

    /**
     * Re-arm the encoder and force a re-init. On the effects-graph path
     * the encoder is initialised right away at the graph's output dims;
     * otherwise the next captured frame initialises it in [handleFrame].
     */
    fun armEncoder() {
        encoderArmed = true
        // Clearing the flag forces a new init even if the encoder was already initialised.
        codecInitialized.set(false)
        // The throttle is reset so the re-init is not delayed by an attempt made within the last
        // second.
        lastInitAttemptMs = 0L
        // The graph path never calls `handleFrame`, so its init has to happen here rather than
        // waiting for a frame.
        if (graphSurface != null) {
            val (encW, encH) = graphOutputDims()
            initEncoder(encW, encH, why = "armEncoder (effects graph)")
        }
    }

    /** Allow frames to be pushed while the encoder is not armed. */
    fun setPrecallPush(on: Boolean) {
        // This flag only matters while the encoder is disarmed, because the gate in `handleFrame`
        // ORs the two flags.
        precallPush = on
        SdkLog.i(TAG, "setPrecallPush($on) armed=$encoderArmed graph=${graphSurface != null}")
    }

    /**
     * Clear the encoder gate without closing the capture session. The
     * preview stays streaming; only the encode + frame-processor push
     * stops until [armEncoder] re-arms it.
     */
    fun setPreviewOnly() {
        // `codecInitialized` is left as is, and `armEncoder` clears it on re-arm.
        encoderArmed = false
    }

    /**
     * Turn the torch on or off. The state lands in [torchOn] regardless;
     * the request is re-issued on the camera thread when one is running.
     */
    fun setTorch(on: Boolean) {
        // Stored first, so any request built later, including a new session's request, picks up
        // the state even if no camera thread exists yet.
        torchOn = on
        // The request is posted so that session access stays on the camera thread. The request is
        // built from `torchOn`, and `on` is used only for logging.
        cameraHandler?.post { setTorchOnCameraThread(on) }
    }

    /**
     * `true` when the currently-open camera reports a flash unit.
     * Returns `false` when no camera is open or the
     * `CameraCharacteristics` lookup fails.
     */
    fun hasFlashUnit(): Boolean {
        // Reads `cameraDevice` from the calling thread. Once `cleanup` has nulled it, the result
        // is false.
        val device = cameraDevice ?: return false
        val id = device.id ?: return false
        return runCatching {
            val mgr = appContext.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            mgr.getCameraCharacteristics(id)
                .get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
        }.getOrElse { false }
    }

    /**
     * Re-issue the repeating request so the current [torchOn] applies.
     * Runs on [cameraHandler], the thread that `cleanup` clears
     * [captureSession] / [cameraDevice] on.
     */
    private fun setTorchOnCameraThread(on: Boolean) {
        // Both the device and the session must exist. A toggle that arrives while a session is
        // being recreated does nothing, and the state applies when the next request is built.
        val device = cameraDevice ?: return
        val session = captureSession ?: return
        runCatching {
            // `sessionTargets` still matches the configured session, so the rebuilt request
            // targets the same surfaces.
            session.setRepeatingRequest(buildRequest(device, sessionTargets), null, cameraHandler)
        }.onSuccess {
            SdkLog.i(TAG, "torch ${if (on) "on" else "off"}")
        }.onFailure { t ->
            SdkLog.w(TAG, "setTorch($on) failed", t)
        }
    }

    /**
     * Begin capture on the first camera with the given lens facing
     * (0 = front, 1 = back), falling back to the first camera listed.
     * A second call while already capturing logs a warning and returns.
     * Throws [CameraStartException] when the permission is missing, no
     * camera exists, or `openCamera` throws.
     */
    fun start(facing: Int = CameraCharacteristics.LENS_FACING_FRONT) {
        // The capture is marked running before any other work, so a concurrent start is rejected.
        // Every failure path below sets the flag back to false.
        if (running.getAndSet(true)) {
            SdkLog.w(TAG, "start() — already running, ignoring")
            return
        }
        // Re-arm the one-result signal.
        sessionConfigured = false
        // The old signal is settled with null so that any waiter on the previous open is released
        // before the field is replaced.
        openSignal.complete(null)
        // The new signal starts unsettled. `onConfigured`, `reportAsyncFailure` or `stop()` will
        // settle it.
        openSignal = OpenSignal()
        // `CAMERA` is a runtime permission; fail with a typed error when it
        // isn't granted.
        if (appContext.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            SdkLog.e(TAG, "CAMERA permission not granted — grant via app settings and retry")
            // `running` is cleared again so that a later `start` can retry once access is granted.
            running.set(false)
            throw CameraStartException(VideoSDKError.ERROR_CAMERA_ACCESS_DENIED_OR_DISMISSED)
        }
        // This is only the requested facing. If the fallback camera is chosen, `onOpened`
        // overwrites it. For example, requesting front on a back-only device ends with
        // `currentFacing = 1`.
        currentFacing = facing

        val manager = appContext.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // `pickCamera` returns null only when no camera is listed or the lookup throws.
        val cameraId = pickCamera(manager, facing) ?: run {
            SdkLog.e(TAG, "no camera found (facing=$facing)")
            running.set(false)
            throw CameraStartException(VideoSDKError.ERROR_NO_WEBCAM_DEVICE_FOUND)
        }
        // Cache the sensor's orientation before the first frame needs it.
        sensorOrientation = runCatching {
            manager.getCameraCharacteristics(cameraId)
                .get(CameraCharacteristics.SENSOR_ORIENTATION)
        }.getOrNull() ?: 0
        // `sensorOrientation` must be set before `startOrientationTracking`, which combines it
        // with the device rotation.
        SdkLog.i(TAG, "sensor orientation = $sensorOrientation°")

        // This must precede the graph and ImageReader setup, because both size themselves from
        // `captureWidth` and `captureHeight`.
        snapCaptureSize(manager, cameraId)

        // A new thread is created per capture. `cleanup` quits it and drops both references.
        val thread = HandlerThread("videosdk-camera").apply {
            priority = Thread.MAX_PRIORITY
            start()
        }
        cameraThread = thread
        val handler = Handler(thread.looper)
        cameraHandler = handler

        // Runs after the facing and sensor orientation are known, and before graph start, because
        // the graph's output dims come from the seeded `captureRotation`.
        startOrientationTracking(handler)

        // Effects graph if requested; otherwise the CPU ImageReader path.
        graphSurface = startGraphIfRequested()
        // A null surface means either no effects config or a failed graph start, and in both cases
        // capture falls back to the CPU path.
        if (graphSurface == null) {
            startCpuPath(handler)
        }

        SdkLog.i(TAG, "opening camera id=$cameraId facing=$facing target=${captureWidth}x$captureHeight@${fps}fps")
        // Set before `openCamera`, so the `onOpened` for this id is the one accepted.
        pendingCameraId = cameraId
        // `openCamera` returns immediately. The outcome arrives later through `deviceCallback` on
        // this handler.
        runCatching { manager.openCamera(cameraId, deviceCallback, handler) }
            .onFailure { t ->
                SdkLog.e(TAG, "openCamera threw", t)
                running.set(false)
                // Here `cleanup` runs on the caller's thread. The exception thrown inside
                // `onFailure` propagates out of `start`.
                cleanup()
                throw CameraStartException(openFailure(t))
            }
    }

    /**
     * Open the camera pinned to a specific Android `CameraManager` id,
     * bypassing [pickCamera]'s facing matcher. Reuses the same
     * open/start-capture chain as [start]; the sensor orientation read is
     * repeated because the id can address a different physical sensor.
     */
    private fun startWithSpecificId(cameraId: String, facing: Int) {
        // Same entry guard as `start`. Unlike `start`, it does no `pickCamera` lookup, so the id
        // is passed to `openCamera` as given.
        if (running.getAndSet(true)) {
            SdkLog.w(TAG, "startWithSpecificId() — already running, ignoring")
            return
        }
        sessionConfigured = false
        openSignal.complete(null)
        openSignal = OpenSignal()
        if (appContext.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            SdkLog.e(TAG, "CAMERA permission not granted — grant via app settings and retry")
            running.set(false)
            throw CameraStartException(VideoSDKError.ERROR_CAMERA_ACCESS_DENIED_OR_DISMISSED)
        }
        // The facing comes from the caller, as resolved by `resolveDevice`, and `onOpened` may
        // still correct it.
        currentFacing = facing
        val manager = appContext.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        sensorOrientation = runCatching {
            manager.getCameraCharacteristics(cameraId)
                .get(CameraCharacteristics.SENSOR_ORIENTATION)
        }.getOrNull() ?: 0

        // Snapping must happen before the thread, graph and reader are set up, for the same reason
        // as in `start`.
        snapCaptureSize(manager, cameraId)

        val thread = HandlerThread("videosdk-camera").apply {
            priority = Thread.MAX_PRIORITY
            start()
        }
        cameraThread = thread
        val handler = Handler(thread.looper)
        cameraHandler = handler

        startOrientationTracking(handler)

        graphSurface = startGraphIfRequested()
        if (graphSurface == null) {
            startCpuPath(handler)
        }

        SdkLog.i(TAG, "opening camera id=$cameraId facing=$facing target=${captureWidth}x$captureHeight@${fps}fps (specific-id path)")
        // Recorded before the open, so `matchesDevice` and `startWithDeviceId` already see this id
        // while the open is still pending.
        pendingCameraId = cameraId
        // An id that names no camera makes `openCamera` throw IllegalArgumentException, which
        // `openFailure` maps to ERROR_CAMERA_NOT_FOUND.
        runCatching { manager.openCamera(cameraId, deviceCallback, handler) }
            .onFailure { t ->
                SdkLog.e(TAG, "openCamera(specific id=$cameraId) threw", t)
                running.set(false)
                cleanup()
                throw CameraStartException(openFailure(t))
            }
    }

    /** Camera id most recently passed to `openCamera`. */
    @Volatile private var pendingCameraId: String? = null

    /**
     * Start on the camera whose id equals [deviceId]. An unresolved id
     * logs a warning and falls back to `start()` with the default facing.
     */
    fun startWithDeviceId(deviceId: String?) {
        // An unresolved id goes to `start()` with the default front facing. That call returns
        // early if a capture is already running.
        val (cameraId, facing) = resolveDevice(deviceId) ?: run {
            SdkLog.w(TAG, "startWithDeviceId(deviceId=$deviceId) — unresolved, using default facing")
            start()
            return
        }

        // Already capturing THIS camera → nothing to do.
        if (running.get()) {
            // Compares against the last requested id, which may not have opened yet. A second
            // request for the same id while it is still opening is also ignored.
            if (cameraId == pendingCameraId) {
                SdkLog.i(TAG, "startWithDeviceId($cameraId) — already capturing on this camera")
                return
            }
            // Switch to a DIFFERENT device: stop the active capture and
            // start on the resolved camera.
            switchKeepingOrientation { startWithSpecificId(cameraId, facing) }
            // The switch stops the current capture and reopens with the rotation it had, so
            // orientation does not jump.
            return
        }

        // Nothing is running, so the resolved camera opens directly with the display-based
        // orientation seed.
        startWithSpecificId(cameraId, facing)
    }

    /**
     * Switch to the camera whose id equals [deviceId]; an unresolved id
     * falls back to [switchFacing].
     */
    fun switchToDevice(deviceId: String?) {
        // An unresolved id goes to `switchFacing`, which flips between front and back instead.
        val (cameraId, facing) = resolveDevice(deviceId) ?: run {
            SdkLog.w(TAG, "switchToDevice(deviceId=$deviceId) — unresolved, falling back to switchFacing")
            switchFacing()
            return
        }
        SdkLog.i(TAG, "switchToDevice(deviceId=$cameraId, facing=$facing) -> stop+start")
        // Always a full stop and start, even when the id matches the current camera.
        switchKeepingOrientation { startWithSpecificId(cameraId, facing) }
    }

    /**
     * Resolve [deviceId] to the `CameraManager.cameraIdList` entry equal
     * to it, with its lens facing (front when the lookup fails). Returns
     * `null` for a null/empty id or no match.
     */
    private fun resolveDevice(deviceId: String?): Pair<String, Int>? {
        // Null and empty ids both return null, which sends callers to their fallbacks.
        deviceId ?: return null
        if (deviceId.isEmpty()) return null
        val mgr = appContext.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // A throwing id list also returns null, so callers fall back just as they do for an
        // unknown id.
        val ids = runCatching { mgr.cameraIdList.toList() }.getOrElse { return null }
        // Exact `cameraId` match.
        ids.firstOrNull { it == deviceId }?.let { idFound ->
            val facing = runCatching {
                // A failed lookup or missing key yields front (LENS_FACING_FRONT).
                mgr.getCameraCharacteristics(idFound)
                    .get(CameraCharacteristics.LENS_FACING)
            }.getOrNull() ?: CameraCharacteristics.LENS_FACING_FRONT
            return idFound to facing
        }
        // Only an exact string match resolves. There is no partial or case-insensitive matching.
        return null
    }

    fun stop() {
        // Only the call that flips `running` from true proceeds, so repeated `stop()` calls, or a
        // stop after a failure path has already cleaned up, return at once.
        if (!running.getAndSet(false)) return
        SdkLog.i(TAG, "stop() requested, frames pushed=${frameCounter.get()}")
        // Release a waiting `awaitOpen` — the camera is going away.
        openSignal.complete(null)
        // Park on a latch until the camera thread confirms cleanup.
        val handler = cameraHandler
        // Without a handler there is no camera thread, so `cleanup` runs directly on the caller.
        if (handler == null) {
            cleanup()
            return
        }
        val done = CountDownLatch(1)
        // Posted behind any callbacks already queued on the camera thread, so `cleanup` runs where
        // those callbacks read the same fields.
        handler.post { cleanupAndCountDown(done) }
        // Bounded wait; if cleanup stalls, proceed anyway rather than hang
        // the calling thread.
        try {
            // If the wait times out, `stop()` returns while `cleanup` may still be pending on the
            // camera thread.
            if (!done.await(1_000, TimeUnit.MILLISECONDS)) {
                SdkLog.w(TAG, "stop() cleanup latch timeout")
            }
        } catch (_: InterruptedException) {
            // Interruption ends the wait early but restores the thread's interrupt flag.
            Thread.currentThread().interrupt()
        }
    }

    /** Runs on the camera thread for `stop()`: cleanup, then release the latch. */
    private fun cleanupAndCountDown(done: CountDownLatch) {
        // `cleanup` quits the looper with `quitSafely`, but this message still runs to completion,
        // so the countdown always happens.
        cleanup()
        done.countDown()
    }

    /** Toggle front/back by re-issuing start with the new facing. */
    fun switchFacing() {
        // Any facing other than front, including an external value, maps to back. For example, 1
        // gives 0, and 0 gives 1.
        val from = currentFacing
        val nextFacing = if (from == CameraCharacteristics.LENS_FACING_FRONT) {
            CameraCharacteristics.LENS_FACING_BACK
        } else {
            CameraCharacteristics.LENS_FACING_FRONT
        }
        SdkLog.i(TAG, "switchFacing() $from -> $nextFacing")
        // Reuses `start` with the new facing. The capture is stopped first, so the running guard
        // in `start` passes.
        switchKeepingOrientation { start(nextFacing) }
    }

    /** Requested capture size and fps. */
    val targetWidth: Int get() = width
    /**
     * These return the requested size, which can differ from the snapped `captureWidth` and
     * `captureHeight` actually opened.
     */
    val targetHeight: Int get() = height

    /**
     * Set by `snapCaptureSize` on every start. Until then it holds the requested width.
     */
    @Volatile
    private var captureWidth = width
    @Volatile
    private var captureHeight = height
    val targetFps: Int get() = fps
    /**
     * True only while a graph input surface is set. `cleanup` clears it.
     */
    val isGraphCapture: Boolean get() = graphSurface != null
    /**
     * Becomes false as soon as `stop()` begins or any failure is reported, before `cleanup` has
     * finished.
     */
    val isCapturing: Boolean get() = running.get()
    /** `false` means frames are captured but not encoded. */
    val isEncoderArmed: Boolean get() = encoderArmed

    /**
     * Wait up to [timeoutMs] for the current open to settle. Returns the
     * open error, or `null` on success or when nothing settled in time.
     */
    fun awaitOpen(timeoutMs: Long): VideoSDKError? {
        // The signal is read once, so a concurrent `start*` that replaces `openSignal` cannot
        // change which signal this call waits on.
        val signal = openSignal
        if (!signal.await(timeoutMs)) {
            SdkLog.w(TAG, "awaitOpen: no open result in ${timeoutMs}ms — continuing")
            // A timeout returns null, which is the same result as success. Callers cannot tell a
            // slow open from a completed one.
            return null
        }
        // After the signal settles, null means configured or abandoned, and non-null is the
        // failure recorded before any session configured.
        return signal.error
    }

    /**
     * Check whether this capture is on the supplied camera. Accepts
     * either `facing` (0 = front, 1 = back) or a Camera2 `deviceId`.
     * The deviceId branch compares against [pendingCameraId]; the facing
     * branch against [currentFacing].
     */
    fun matchesDevice(facing: Int?, deviceId: String?): Boolean {
        // Returns false whenever no capture is running, whatever arguments are given.
        if (!running.get()) return false
        // deviceId wins when given.
        if (deviceId != null && deviceId.isNotEmpty()) {
            // Compares against the last requested id, so a camera that is still opening already
            // matches.
            return deviceId == pendingCameraId
        }
        // A null facing matches any facing, so `matchesDevice(null, null)` is true whenever
        // capture is running.
        if (facing != null && facing != currentFacing) return false
        return true
    }

    /**
     * Stop, then reopen via [open] with the current device rotation
     * carried over as the orientation seed.
     */
    private fun switchKeepingOrientation(open: () -> Unit) {
        // The rotation is only carried over when something is running. Otherwise null lets
        // `startOrientationTracking` seed from the display.
        val rotationToReuse = if (running.get()) deviceRotation else null
        // `stop()` blocks for ≤1 s on the latch.
        stop()
        // Set after `stop()` and before `open`, so the new start's `startOrientationTracking`
        // reads it.
        switchDeviceRotation = rotationToReuse
        try {
            open()
        } finally {
            // Cleared even if `open` throws, so a later plain start seeds from the display again.
            // The exception still propagates.
            switchDeviceRotation = null
        }
    }

    /**
     * These pure helpers need no camera. For example, `captureRotation(90, 1, BACK)` is
     * (90−90+360)%360 = 0, and `captureRotation(270, 1, FRONT)` is 360%360 = 0. `outputDims(640,
     * 480, 270)` is 480x640, `surfaceRotation(100)` is ROTATION_270, and `previewRotation(1, 3)`
     * is (1−3+4)%4*90 = 180.
     */
    companion object {
        const val DEFAULT_WIDTH = 640
        const val DEFAULT_HEIGHT = 480
        /**
         * With the default fps of 15, `buildRequest` asks for the AE range [15,15].
         */
        const val DEFAULT_FPS = 15

        /**
         * Clockwise frame rotation for the given sensor orientation,
         * device rotation (0..3) and lens facing.
         */
        internal fun captureRotation(sensorOrientation: Int, deviceRotation: Int, facing: Int): Int =
            if (facing == CameraCharacteristics.LENS_FACING_BACK)
                (sensorOrientation - deviceRotation * 90 + 360) % 360
            else
                (sensorOrientation + deviceRotation * 90) % 360

        /**
         * Output frame dims (post-rotation): 90/270 swap width and height,
         * 0/180 keep them.
         */
        internal fun outputDims(captureWidth: Int, captureHeight: Int, rotation: Int): Pair<Int, Int> =
            if (rotation % 180 == 90) captureHeight to captureWidth else captureWidth to captureHeight

        /**
         * Surface rotation `0..3` (ROTATION_0/90/180/270) from a raw
         * `OrientationEventListener` value 0..359.
         */
        internal fun surfaceRotation(orientationDeg: Int): Int = when (orientationDeg) {
            in 45 until 135 -> Surface.ROTATION_270
            in 135 until 225 -> Surface.ROTATION_180
            in 225 until 315 -> Surface.ROTATION_90
            else -> Surface.ROTATION_0
        }

        /** Preview rotation in degrees from the device and display rotations (both 0..3). */
        internal fun previewRotation(deviceRotation: Int, displayRotation: Int): Int =
            (deviceRotation - displayRotation + 4) % 4 * 90

        /** Initial device rotation: the carried one, else the display's, else 0. */
        internal fun seedRotation(carried: Int?, display: Int?): Int = carried ?: display ?: 0

        /**
         * Pick a listed capture size for the request: the exact size if
         * listed; else the largest same-aspect size that fits in the
         * request; else the smallest same-aspect size; else the size whose
         * area is closest to the requested area.
         */
        internal fun pickCaptureSize(sizes: List<Pair<Int, Int>>, reqW: Int, reqH: Int): Pair<Int, Int>? {
            // An empty list makes `snapCaptureSize` fall back to the requested size.
            if (sizes.isEmpty()) return null
            // Exact dims win.
            if (sizes.any { it == reqW to reqH }) return reqW to reqH

            // Same aspect ratio, compared by cross-multiplying.
            val matched = sizes.filter { it.first.toLong() * reqH == it.second.toLong() * reqW }
            // A size fits only if both its dimensions are within the request. For a 640x480
            // request with [1920x1080, 1280x960, 320x240, 160x120], the 4:3 matches are the last
            // three, the fitting ones are 320x240 and 160x120, and 320x240 wins on area.
            val fitting = matched.filter { it.first <= reqW && it.second <= reqH }
            // Area is computed in Long so that large sizes cannot overflow an Int product.
            val area = { p: Pair<Int, Int> -> p.first.toLong() * p.second }
            // If no matched size fits, the code drops to the smallest matched size, for example
            // 1280x960 when every 4:3 size is larger.
            fitting.maxByOrNull(area)?.let { return it }

            // Aspect matched but all larger than the request → smallest.
            matched.minByOrNull(area)?.let { return it }

            // No aspect match → closest area to the request.
            val reqArea = reqW.toLong() * reqH.toLong()
            // For a 640x480 request (area 307200) with [1280x720, 352x288], neither is 4:3. The
            // area differences are 614400 and 205824, so 352x288 is chosen. Ties go to the earlier
            // entry.
            return sizes.minByOrNull { kotlin.math.abs(area(it) - reqArea) }
        }
    }

    /**
     * Snap the capture size to one the camera lists for YUV_420_888 via
     * [pickCaptureSize]; falls back to the requested size.
     */
    private fun snapCaptureSize(manager: CameraManager, cameraId: String) {
        // Any failure to read the characteristics or the map gives an empty list, and the
        // requested size is kept.
        val advertised = runCatching {
            val chars = manager.getCameraCharacteristics(cameraId)
            val map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            map?.getOutputSizes(ImageFormat.YUV_420_888)
                ?.map { it.width to it.height }
        }.getOrNull().orEmpty()
        // Snapping starts from the requested width and height, never from a previously snapped
        // size.
        val picked = pickCaptureSize(advertised, width, height)
        captureWidth = picked?.first ?: width
        captureHeight = picked?.second ?: height
        // Logged only when the opened size differs from the request.
        if (captureWidth != width || captureHeight != height) {
            SdkLog.i(
                TAG,
                "camera $cameraId does not list ${width}x$height; opening ${captureWidth}x$captureHeight",
            )
        }
    }

    /**
     * Device rotation carried across a stop/start by
     * [switchKeepingOrientation]; preferred over the display rotation when
     * seeding the orientation.
     */
    private var switchDeviceRotation: Int? = null


    // --- Camera selection by facing ------------------------------------

    /**
     * Pick the first camera matching `facing`, else the first camera.
     * Returns null when the device has no camera or the lookup fails.
     */
    private fun pickCamera(manager: CameraManager, facing: Int): String? {
        // A throw from the id list or from any single camera's characteristics makes the whole
        // pick return null, which `start` reports as ERROR_NO_WEBCAM_DEVICE_FOUND.
        return runCatching {
            manager.cameraIdList.firstOrNull { id ->
                val chars = manager.getCameraCharacteristics(id)
                // The first id whose LENS_FACING equals the request wins. With none matching, the
                // first listed id is used regardless of facing.
                chars.get(CameraCharacteristics.LENS_FACING) == facing
            } ?: manager.cameraIdList.firstOrNull()
        }.onFailure { t ->
            SdkLog.e(TAG, "cameraIdList threw", t)
        }.getOrNull()
    }

    // --- ImageReader setup ---------------------------------------------

    /**
     * CPU path: an ImageReader feeding [onImageAvailable], plus a listener
     * that reconfigures the session when the local preview surface changes.
     */
    private fun startCpuPath(handler: Handler) {
        // Preview changes are posted to the camera handler, so `reconfigureSession` runs on the
        // same thread as the session callbacks. `cleanup` clears this listener.
        LocalPreviewSurface.setListener { surface: Surface? ->
            handler.post { reconfigureSession(surface) }
        }
        // The reader is sized to the snapped capture size and holds up to 4 images.
        // `acquireLatestImage` discards older ones.
        val reader = ImageReader.newInstance(captureWidth, captureHeight, ImageFormat.YUV_420_888, 4)
        // Image callbacks run on the camera handler, which keeps `handleFrame` on the camera
        // thread.
        reader.setOnImageAvailableListener({ onImageAvailable(it) }, handler)
        imageReader = reader
    }

    /**
     * Start the effects graph if an effects config is set. Returns the
     * graph's input surface to target the capture session at, or null if
     * no effects were requested or the graph failed to start.
     */
    private fun startGraphIfRequested(): Surface? {
        // With no effects config, this returns null and the caller sets up the CPU path.
        val configJson = VideoSDK.videoEffectsConfigJson() ?: return null
        // On the graph path frames never reach `handleFrame`, so an installed processor is
        // bypassed. The warning records that.
        if (VideoSDK.videoFrameProcessor != null) {
            SdkLog.w(
                TAG,
                "a VideoFrameProcessor is installed and the effects graph is being asked" +
                    " for: the processor will NOT see frames on this path",
            )
        }
        // The output dims are fixed from the current `captureRotation`. A later axis flip
        // therefore needs a new graph, which the settle code starts.
        val (dimW, dimH) = graphOutputDims()
        // Captured once, so the callback logs the rotation the graph was started with, even if
        // `captureRotation` changes later.
        val graphRotation = captureRotation
        return runCatching {
            // Input at the capture dims, output at the post-rotation dims.
            EffectsGraph.start(
                configJson,
                captureWidth,
                captureHeight,
                dimW,
                dimH,
                graphRotation,
            ) {
                // First graph frame: init the encoder at the graph's
                // post-rotation output dims.
                if (encoderArmed) {
                    // `encoderArmed` is checked when the first frame arrives, not when the graph
                    // starts. A capture started in preview-only mode skips the init here.
                    SdkLog.i(
                        TAG,
                        "first graph frame ${captureWidth}x$captureHeight" +
                            " -> encoder ${dimW}x$dimH" +
                            " (rotation=${graphRotation}°) codec=VP8",
                    )
                    // Goes through the same throttle and lock as the CPU path.
                    initEncoder(dimW, dimH, "first graph frame")
                }
            }
        }.onFailure { t ->
            SdkLog.e(TAG, "effects graph start threw; staying on the CPU path", t)
        }.getOrNull()?.also {
            // Align the graph's preview with the current display rotation.
            applyPreviewRotation()
        }
    }

    // --- Capture session -----------------------------------------------

    /**
     * Open a capture session against [device]: the graph surface alone
     * when the graph is running, otherwise the ImageReader plus the local
     * preview surface when it is valid.
     */
    private fun startCaptureSession(device: CameraDevice) {
        // A local copy of the volatile field is taken, so the branch and the target list agree.
        val graphTarget = graphSurface
        val targets: List<Surface> = if (graphTarget != null) {
            SdkLog.i(TAG, "startCaptureSession targets=1 (effects graph)")
            listOf(graphTarget)
        } else {
            // With neither a graph nor a reader there is nothing to target, so no session is
            // created.
            val reader = imageReader ?: return
            // A released preview surface reports invalid and is left out, so the session is
            // configured with the reader alone.
            val preview = LocalPreviewSurface.current()?.takeIf { it.isValid }
            val list = if (preview != null) listOf(reader.surface, preview) else listOf(reader.surface)
            SdkLog.i(TAG, "startCaptureSession targets=${list.size} (preview=${if (preview == null) "off" else "on"})")
            list
        }
        runCatching {
            // Recorded before the session is created, so a torch request rebuilt later targets
            // exactly these surfaces.
            sessionTargets = targets
            // The initial request captures `torchOn` as it is now. Later torch changes go through
            // `setTorchOnCameraThread`.
            val request = buildRequest(device, targets)
            device.createCaptureSession(targets, object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(session: CameraCaptureSession) {
                    // A session for a device that is no longer current is closed.
                    if (!running.get() || session.device != cameraDevice) {
                        SdkLog.w(TAG, "onConfigured for stale device ${session.device.id} — closing")
                        runCatching { session.close() }
                        return
                    }
                    // Only a session on the current device, while still running, is stored.
                    captureSession = session
                    runCatching {
                        session.setRepeatingRequest(request, null, cameraHandler)
                        SdkLog.i(TAG, "capture session active")
                        // Session is live → unblock `awaitOpen`.
                        sessionConfigured = true
                        openSignal.complete(null)
                    }.onFailure { t -> SdkLog.e(TAG, "setRepeatingRequest failed", t) }
                }

                override fun onConfigureFailed(session: CameraCaptureSession) {
                    SdkLog.e(TAG, "capture session configure failed")
                    // Report and stop, unless the session belongs to a
                    // stale device.
                    if (running.get() && session.device == cameraDevice) {
                        running.set(false)
                        cleanup()
                        reportAsyncFailure(
                            "capture session configure failed",
                            asyncFailure(VideoSDKError.ERROR_VIDEO_SOURCE_INITIATION_FAILED),
                        )
                    }
                }
            }, cameraHandler)
        }.onFailure { t ->
            SdkLog.e(TAG, "startCaptureSession threw (device closing?)", t)
            if (!running.get()) return@onFailure // stop() already tore down
            running.set(false)
            cleanup()
            val message = "startCaptureSession threw: ${t.message}"
            // Only a CameraAccessException is mapped through `openFailure`. Every other throw
            // becomes the generic initiation error.
            val failure = (t as? CameraAccessException)?.let { openFailure(it) }
                ?: VideoSDKError.ERROR_VIDEO_SOURCE_INITIATION_FAILED
            reportAsyncFailure(message, asyncFailure(failure))
        }
    }

    /**
     * Before the first session configures, the given error applies;
     * afterwards any loss is reported as the webcam track ending.
     */
    private fun asyncFailure(beforeFirstSession: VideoSDKError): VideoSDKError {
        // Once any session of this capture has configured, every later loss is
        // ERROR_WEBCAM_TRACK_ENDED, whatever the cause.
        if (sessionConfigured) return VideoSDKError.ERROR_WEBCAM_TRACK_ENDED
        return beforeFirstSession
    }

    /**
     * Report an asynchronous camera failure. Before the session has
     * configured, the failure also settles the open signal. The failure
     * hook is invoked either way; its throws are contained and logged.
     */
    private fun reportAsyncFailure(reason: String, error: VideoSDKError) {
        SdkLog.e(TAG, "camera lost: $reason (${error.name})")
        // After configuration the signal has already settled with null, so only the failure hook
        // below sees the error.
        if (!sessionConfigured) {
            openSignal.complete(error)
        }
        val handler = onCameraFailure ?: return
        // A throwing hook is logged and swallowed, so it cannot escape into the camera callback
        // that reported the failure.
        runCatching { handler(error) }.onFailure { t ->
            SdkLog.e(TAG, "onCameraFailure handler threw", t)
        }
    }

    /** Map a camera-open failure onto a typed error. */
    private fun openFailure(t: Throwable): VideoSDKError = when (t) {
        is CameraAccessException -> when (t.reason) {
            CameraAccessException.CAMERA_DISABLED ->
                // CAMERA_DISABLED: device-policy camera-off → permission denial.
                VideoSDKError.ERROR_CAMERA_PERMISSION_DENIED_BY_OS
            CameraAccessException.CAMERA_IN_USE, CameraAccessException.MAX_CAMERAS_IN_USE ->
                // CAMERA_IN_USE / MAX_CAMERAS_IN_USE: the camera is busy.
                VideoSDKError.ERROR_CAMERA_IN_USE
            else -> VideoSDKError.ERROR_VIDEO_SOURCE_INITIATION_FAILED
        }
        is SecurityException -> VideoSDKError.ERROR_CAMERA_ACCESS_DENIED_OR_DISMISSED
        // IllegalArgument: the cameraId does not map to a camera.
        is IllegalArgumentException -> VideoSDKError.ERROR_CAMERA_NOT_FOUND
        else -> VideoSDKError.ERROR_VIDEO_SOURCE_INITIATION_FAILED
    }

    /** Async `CameraDevice.StateCallback.onError` code → typed error. */
    private fun stateCallbackFailure(code: Int): VideoSDKError = when (code) {
        // ERROR_CAMERA_IN_USE (1) / ERROR_MAX_CAMERAS_IN_USE (2) — contention.
        CameraDevice.StateCallback.ERROR_CAMERA_IN_USE,
        CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE,
        -> VideoSDKError.ERROR_CAMERA_IN_USE
        // ERROR_CAMERA_DISABLED (3) → permission denial.
        CameraDevice.StateCallback.ERROR_CAMERA_DISABLED ->
            VideoSDKError.ERROR_CAMERA_PERMISSION_DENIED_BY_OS
        // ERROR_CAMERA_DEVICE (4) / ERROR_CAMERA_SERVICE (5) → generic initiation failure.
        else -> VideoSDKError.ERROR_VIDEO_SOURCE_INITIATION_FAILED
    }

    // =====================================================================
    //  Device-rotation tracking
    //
    // An OrientationEventListener proposes rotations to [debounce] on the
    // camera thread; [settle] commits a settled one 300 ms later. A display
    // listener keeps the graph's preview rotation in step with the display.
    // =====================================================================

    /** Seed the rotation and register the orientation and display listeners. */
    private fun startOrientationTracking(handler: Handler) {
        // A rotation carried from `switchKeepingOrientation` is preferred over the display's.
        val carried = switchDeviceRotation
        // Can be null, and then the seed falls back to 0 unless a rotation was carried.
        val display = displayManager.getDisplay(Display.DEFAULT_DISPLAY)
        if (display == null && carried == null) {
            SdkLog.w(TAG, "no default display; seeding the orientation at ROTATION_0")
        }
        // Example: nothing carried and a display rotation of 1 seeds `deviceRotation = 1`.
        deviceRotation = seedRotation(carried, display?.rotation)
        // For a back camera with sensor 90 and device rotation 1, this gives a capture rotation of
        // 0.
        captureRotation = Companion.captureRotation(sensorOrientation, deviceRotation, currentFacing)
        // The debounce is reseeded with the seeded capture rotation, replacing the instance built
        // at field initialisation with 0.
        debounce = OrientationDebounce(ORIENTATION_WINDOW_MS, captureRotation)
        val source = if (carried != null) "lens switch" else "display"
        SdkLog.i(TAG, "orientation seed ($source): device=$deviceRotation rotation=$captureRotation°")

        val listener = object : OrientationEventListener(appContext, SensorManager.SENSOR_DELAY_NORMAL) {
            override fun onOrientationChanged(orientation: Int) {
                // ORIENTATION_UNKNOWN is reported when the device lies flat, and it leaves the
                // rotation unchanged.
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) return
                // The mapping is inverted on purpose. Physical readings of 45 to 134 degrees map
                // to ROTATION_270, and 225 to 314 map to ROTATION_90.
                val rotation = surfaceRotation(orientation)
                // Sensor callbacks are moved onto the camera handler, so `debounce` and
                // `pendingDeviceRotation` are touched only on that thread.
                handler.post {
                    val proposed = Companion.captureRotation(sensorOrientation, rotation, currentFacing)
                    if (debounce.propose(proposed, SystemClock.uptimeMillis())) {
                        // The device rotation stays pending. `settle` commits it only if the
                        // debounce reports a settled value.
                        pendingDeviceRotation = rotation
                        handler.postDelayed(settle, ORIENTATION_WINDOW_MS)
                    }
                }
            }
        }
        // Without an orientation sensor, the seed rotation holds for the whole capture.
        if (listener.canDetectOrientation()) {
            listener.enable()
        } else {
            SdkLog.w(TAG, "no orientation sensor; the seed rotation holds")
        }
        // Stored even when not enabled, so `cleanup` can always call `disable` on it.
        orientationListener = listener

        val listenerForDisplay = object : DisplayManager.DisplayListener {
            override fun onDisplayAdded(displayId: Int) {}

            override fun onDisplayChanged(displayId: Int) {
                // Only the default display's changes adjust the graph preview. Other displays are
                // ignored.
                if (displayId == Display.DEFAULT_DISPLAY) applyPreviewRotation()
            }

            override fun onDisplayRemoved(displayId: Int) {}
        }
        // Registered with the camera handler, so `applyPreviewRotation` runs on the camera thread.
        displayManager.registerDisplayListener(listenerForDisplay, handler)
        displayListener = listenerForDisplay
    }

    /**
     * Commit a debounced rotation. On the graph path an axis flip
     * (0/180 ↔ 90/270) rebuilds the graph and the session; otherwise the
     * graph's orientation and preview rotation are updated in place.
     */
    private fun settleOrientationOnCameraThread() {
        // A null result means nothing settled yet, and the previous rotation stays.
        val settled = debounce.settle(SystemClock.uptimeMillis()) ?: return
        // A settle that fires after `stop()` leaves the rotation untouched.
        if (!running.get()) return
        val previous = captureRotation
        captureRotation = settled
        deviceRotation = pendingDeviceRotation
        SdkLog.i(TAG, "orientation $previous -> $settled")
        // On the CPU path only the stored rotation changes, and the next frame carries the new
        // value in its push.
        if (graphSurface == null) return
        // Example: going from 90 to 180 compares 90 with 0, an axis flip. The graph's output dims
        // swap, for example from 480x640 to 640x480, so the graph and session are rebuilt.
        if (settled % 180 != previous % 180) {
            // The old session is closed and nulled before the graph is replaced, so nothing keeps
            // targeting the previous input surface.
            runCatching { captureSession?.close() }
            captureSession = null
            // The encoder was initialised at the old dims, so it is cleared for the new graph's
            // first frame to initialise it again at the swapped ones.
            codecInitialized.set(false)
            lastInitAttemptMs = 0L
            // The new graph takes its output dims from the just-committed `captureRotation`.
            graphSurface = startGraphIfRequested()
            if (graphSurface == null) {
                // If the new graph fails, the capture falls back to a fresh ImageReader and
                // preview listener on the same thread.
                cameraHandler?.let { startCpuPath(it) }
            }
            // The null argument only affects logging. `startCaptureSession` picks the targets from
            // the current graph or reader.
            reconfigureSession(null)
            return
        }
        // Same axis, for example 0 to 180: the dims stay the same, so only the graph's orientation
        // is updated.
        EffectsGraph.setSensorOrientation(settled)
        applyPreviewRotation()
    }

    /** Push the preview rotation for the default display to an active graph. */
    private fun applyPreviewRotation() {
        // Nothing is pushed unless the graph is active.
        if (!EffectsGraph.active) return
        // If the default display is missing, its rotation is treated as 0.
        val displayRotation = displayManager.getDisplay(Display.DEFAULT_DISPLAY)?.rotation ?: 0
        // Example: device rotation 0 with display rotation 1 gives (0−1+4)%4*90 = 270. Equal
        // rotations give 0.
        EffectsGraph.setPreviewRotation(previewRotation(deviceRotation, displayRotation))
    }
}
