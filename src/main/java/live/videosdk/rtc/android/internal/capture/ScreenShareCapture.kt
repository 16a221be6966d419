package live.videosdk.rtc.android.internal.capture

import android.content.Context
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.WindowManager

import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import live.videosdk.rtc.android.internal.ffi.VideoSDKBridge
import live.videosdk.rtc.android.internal.logging.SdkLog

private const val TAG = "ScreenShare"

/**
 * Used when no size or rate is given; 1280×720 at 15 fps.
 */
private const val DEFAULT_WIDTH = 1280
private const val DEFAULT_HEIGHT = 720
private const val DEFAULT_FPS = 15

private const val VIRTUAL_DISPLAY_DPI = 400
/** [DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC] (1) or [DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION] (2). */
private const val VIRTUAL_DISPLAY_FLAGS =
    DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC or DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION

/**
 * Captures the screen via MediaProjection.
 *
 * Pipeline:
 *  1. [VirtualDisplay] renders into an [ImageReader] with [PixelFormat.RGBA_8888].
 *  2. [ImageReader] callback fires per composited frame (`onImageAvailable` on a background
 *     handler) → convert RGBA → NV12 buffer (Y plane + interleaved UV).
 *  3. Push to native code via [VideoSDKBridge.nativeScreenSharePushNV12].
 */
internal class ScreenShareCapture(
    private val appContext: Context,
    private val width: Int = DEFAULT_WIDTH,
    private val height: Int = DEFAULT_HEIGHT,
    private val fps: Int = DEFAULT_FPS,
) {
    /**
     * Flipped with getAndSet by start, stop and onStop, so each transition is acted on once even
     * when they race.
     */
    internal val running = AtomicBoolean(false)

    // Size used for the ImageReader and VirtualDisplay. Starts at the requested [width]x[height]
    // and is set from [pickCaptureSize] in [start].
    private var captureWidth: Int = width
    private var captureHeight: Int = height

    /** Set by [setOnProjectionStopped]; invoked when the projection stops on its own while
     * capture was still running. */
    @Volatile internal var onProjectionStopped: (() -> Unit)? = null

    // Worker thread/handler that hosts the ImageReader, the frame callback AND the repeat-frame
    // ticker runnable.
    private var captureThread: HandlerThread? = null
    private var captureHandler: Handler? = null

    private var projection: MediaProjection? = null
    private var projectionCallback: MediaProjection.Callback? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var imageReader: ImageReader? = null

    /**
     * Local preview sink. Invoked on [captureHandler] with the same NV12 planes that are pushed
     * to native code. Zero-copy: buffers are only valid within the callback.
     */
    @Volatile private var localTeeCallback: ((ByteBuffer, Int, ByteBuffer, Int, Int, Int) -> Unit)? = null

    /** Set once the native encoder has been initialised on the first captured frame. */
    private val codecInitialized = AtomicBoolean(false)

    /** Number of frames pushed to native code; used in the liveness logs. */
    private val frameCounter = AtomicLong(0L)

    // ── Repeat-frame ticker ─────────
    // `handleFrame` below is invoked from `onImageAvailable` ONLY when the display produces a new
    // buffer, so on a still screen nothing would be pushed. From [start] to [stop] a task is posted
    // every [repeatPeriodMs] on [captureHandler]; whenever nothing has been pushed for a period, it
    // re-pushes the last converted NV12 frame.

    /** Number of repeat pushes of the last frame. */
    private var repeatedCount = 0L

    /** Uptime ms of the last push (capture or repeat). Gates the repeat task so it only fires
     * when the hardware capture callback has NOT pushed recently. */
    private var lastPushAtMs = 0L

    /**
     * Runs on captureHandler, the same thread as the frame callback, so the unsynchronised NV12
     * fields and counters are not touched concurrently.
     */
    private val repeatFrameTask = object : Runnable {
        override fun run() {
            if (!running.get()) return
            val period = repeatPeriodMs()
            val w = nv12W; val h = nv12H
            // Repeats only once a frame has been converted (nv12W/nv12H set) and the encoder
            // initialised; before that there is nothing to resend.
            if (w > 0 && h > 0 && codecInitialized.get() &&
                SystemClock.uptimeMillis() - lastPushAtMs >= period
            ) {
                repeatedCount++
                repeatsSinceCapture++
                if (!stallWarned && repeatsSinceCapture > fps.coerceAtLeast(1) * 2) {
                    stallWarned = true
                    SdkLog.w(TAG, "display produced no new buffer for $repeatsSinceCapture frame periods " +
                        "(captured=$capturedCount luma=$lastLuma) \u2014 repeating the last frame. " +
                        "Expected when sharing a single app that is not in the foreground.")
                }
                // If the hardware callback has produced nothing recently, the source is idle —
                // re-push the last prepared NV12 frame.
                runCatching {
                    // Stamped with the current time on System.nanoTime's clock (CLOCK_MONOTONIC),
                    // the clock of the Image timestamps a VirtualDisplay delivers, so repeats and
                    // captured frames share one timeline; pushCurrentFrame keeps the PTS strictly
                    // increasing.
                    pushCurrentFrame(w, h, System.nanoTime() / 1000L)
                }.onFailure { SdkLog.w(TAG, "repeat push threw", it) }
            }
            // Reschedules itself each period; the early return above ends the chain once running
            // is false, and cleanup also removes any pending post.
            captureHandler?.postDelayed(this, period)
        }
    }

    private var nv12Y: ByteBuffer? = null
    private var nv12UV: ByteBuffer? = null
    private var nv12W = 0
    private var nv12H = 0
    private var lastPtsUs = 0L

    private var lastLogAt = 0L

    // ── Diagnostics reported in the periodic tick log. ──
    private var capturedCount = 0L // onImageAvailable frames actually acquired + converted
    private var lastRowStride = 0
    private var lastPixelStride = 0
    private var lastLuma = -1 // luma reported in logs; -1 when not measured

    // Repeat-frame static-source stall tracking: number of consecutive repeat pushes with no new
    // hardware capture. Reset on every real capture. Warn ONCE when more than 2*fps repeats
    // elapse; diagnostic-only (does not change encode behaviour).
    private var repeatsSinceCapture = 0L
    private var stallWarned = false

    /** Clamp an int to 0..255 and convert it to a byte. */
    private fun clampByte(v: Int): Byte {
        val c = if (v < 0) 0 else if (v > 255) 255 else v
        return c.toByte()
    }

    /** Release the projection, virtual display, image reader and capture thread, and reset the
     *  capture state and counters. */
    private fun cleanup() {
        onProjectionStopped = null
        // Removed before the thread is quit so no tick remains queued against the released reader
        // or buffers.
        captureHandler?.removeCallbacks(repeatFrameTask) // stop the repeat ticker
        try { virtualDisplay?.release() } catch (_: Throwable) {}
        virtualDisplay = null
        try { imageReader?.close() } catch (_: Throwable) {}
        imageReader = null
        val cb = projectionCallback
        val proj = projection
        if (cb != null && proj != null) {
            // Unregistered before proj.stop() so that stop is not reported back through
            // stopCallback, which would post a second cleanup.
            try { proj.unregisterCallback(cb) } catch (_: Throwable) {}
        }
        projectionCallback = null
        if (proj != null) {
            try { proj.stop() } catch (_: Throwable) {}
        }
        projection = null
        // quitSafely lets messages already due, such as a queued frame callback, finish before the
        // looper exits.
        captureThread?.quitSafely()
        captureThread = null
        captureHandler = null
        codecInitialized.set(false)
        frameCounter.set(0L)
        capturedCount = 0L
        repeatedCount = 0L
        lastPushAtMs = 0L
        repeatsSinceCapture = 0L
        stallWarned = false
        lastPtsUs = 0L
        lastRowStride = 0
        lastPixelStride = 0
        lastLuma = -1
        nv12W = 0
        nv12H = 0
        // nv12Y / nv12UV are kept for reuse by a later start.
    }

    /**
     * UV plane holds one U/V byte pair per 2x2 block, half the Y size: 1280x720 gives 921600 Y
     * bytes and 460800 UV bytes.
     */
    private fun ensureNv12Buffers(w: Int, h: Int) {
        val ySize = w * h
        val uvSize = w * h / 2
        // A size change always reallocates; at the same size the buffers are reused and only
        // replaced when their capacity is too small.
        if (nv12W != w || nv12H != h) {
            nv12Y = ByteBuffer.allocateDirect(ySize)
            nv12UV = ByteBuffer.allocateDirect(uvSize)
        } else {
            if (nv12Y.let { it == null || it.capacity() < ySize }) nv12Y = ByteBuffer.allocateDirect(ySize)
            if (nv12UV.let { it == null || it.capacity() < uvSize }) nv12UV = ByteBuffer.allocateDirect(uvSize)
        }
        nv12W = w
        nv12H = h
    }

    /**
     * Handle a single RGBA [image] from the [ImageReader]: converts it to NV12 into the stashed
     * buffers, then pushes them via [pushCurrentFrame] at the captured size.
     */
    private fun handleFrame(image: Image) {
        if (!running.get()) return
        val w = image.width
        val h = image.height

        // Lazy encoder init on the first captured frame.
        if (codecInitialized.compareAndSet(false, true)) {
            SdkLog.i(TAG, "first frame ${w}x$h — calling nativeScreenShareInit")
            val rc = VideoSDKBridge.nativeScreenShareInit(w, h, 0, 0)
            SdkLog.i(TAG, "nativeScreenShareInit -> $rc")
        }

        val planes = image.planes
        if (planes.isEmpty()) {
            SdkLog.w(TAG, "RGBA frame has no planes, skipping")
            return
        }
        val plane = planes[0]
        val rgbaBuf = plane.buffer
        val rowStride = plane.rowStride
        val pixelStride = plane.pixelStride

        // Convert the CAPTURED frame (WxH) to NV12 and stash, then push via pushCurrentFrame.
        ensureNv12Buffers(w, h)
        rgbaToNv12(rgbaBuf, rowStride, pixelStride, w, h, nv12Y!!, nv12UV!!)
        lastRowStride = rowStride
        lastPixelStride = pixelStride
        capturedCount++
        // A real capture arrived → the source is live again; reset the static-source stall tracker.
        repeatsSinceCapture = 0L
        stallWarned = false
        // Image.timestamp is in nanoseconds on CLOCK_MONOTONIC (the surface's queue time); the
        // native push takes microseconds.
        pushCurrentFrame(w, h, image.timestamp / 1_000L)
    }

    private fun onImageAvailable(reader: ImageReader) {
        val image = try {
            // acquireLatestImage drops older queued images and returns null when none is ready;
            // the reader holds at most 4 images, so each must be closed.
            reader.acquireLatestImage() ?: return
        } catch (e: Throwable) {
            SdkLog.w(TAG, "acquireLatestImage threw", e)
            return
        }
        try {
            handleFrame(image)
        } catch (e: Throwable) {
            SdkLog.e(TAG, "handleFrame threw", e)
        } finally {
            // Always release the Image back to the reader.
            image.close()
        }
    }

    /**
     * Derive the capture dimensions from the display's real metrics, preserving its aspect ratio:
     * the display is scaled uniformly so its larger edge fits the larger of [width]/[height] and
     * its smaller edge the smaller one. Rounded down to even with a floor of 2.
     */
    private fun pickCaptureSize(): Pair<Int, Int> {
        val wm = appContext.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        wm?.defaultDisplay?.getRealMetrics(metrics)
        // Guards the divisions below against a zero dimension.
        val dw = metrics.widthPixels.coerceAtLeast(1)
        val dh = metrics.heightPixels.coerceAtLeast(1)
        if (dw <= 0 || dh <= 0) return width to height
        // Scale uniformly: larger display edge against the larger requested edge, smaller against smaller.
        val scale = minOf(
            maxOf(width, height).toDouble() / maxOf(dw, dh),
            minOf(width, height).toDouble() / minOf(dw, dh),
        )
        // Clearing bit 0 rounds down to even, which NV12's 2x2 chroma blocks need, e.g. 721
        // becomes 720.
        val w = (dw * scale).toInt() and 1.inv()
        val h = (dh * scale).toInt() and 1.inv()
        return (if (w < 2) 2 else w) to (if (h < 2) 2 else h)
    }

    /**
     * Push the stashed NV12 planes (already at capture WxH) to [VideoSDKBridge.nativeScreenSharePushNV12].
     * Shared by the hardware capture callback ([handleFrame]) and the [repeatFrameTask]. Zero-copy.
     */
    private fun pushCurrentFrame(w: Int, h: Int, ptsUs: Long) {
        val y = nv12Y ?: return
        val uv = nv12UV ?: return
        val ySize = w * h
        val uvSize = w * h / 2
        // Limits are set to the exact plane sizes because reused buffers may have larger capacity;
        // consumers read position to limit.
        y.position(0); y.limit(ySize)
        uv.position(0); uv.limit(uvSize)
        // Hand the same NV12 buffers to the local preview before the native push. Buffers are
        // only valid inside the callback.
        val tee = localTeeCallback
        if (tee != null) {
            // Arguments are Y, Y stride, UV, UV stride, width, height; both strides equal w
            // because the planes are tightly packed.
            try { tee(y, w, uv, w, w, h) }
            catch (e: Throwable) { SdkLog.w(TAG, "localTeeCallback threw", e) }
        }
        // Keep the PTS strictly increasing, even when a timestamp is reused.
        val syncPtsUs = if (ptsUs > lastPtsUs) ptsUs else lastPtsUs + repeatPeriodMs() * 1000L
        lastPtsUs = syncPtsUs

        val rc = VideoSDKBridge.nativeScreenSharePushNV12(y, w, uv, w, w, h, syncPtsUs)
        val n = frameCounter.incrementAndGet()
        lastPushAtMs = SystemClock.uptimeMillis()
        // Only the first nine non-zero results are logged so a persistent failure cannot flood the
        // log.
        if (rc != 0 && n < 10) {
            SdkLog.w(TAG, "nativeScreenSharePushNV12 rc=$rc (frame=$n)")
        }
        // Liveness logging, at most once per second.
        val now = System.currentTimeMillis()
        if (now - lastLogAt > 1000L) {
            SdkLog.d(TAG, "tick frame=$n rc=$rc captured=$capturedCount " +
                    "repeated=$repeatedCount luma=$lastLuma rowStride=$lastRowStride pxStride=$lastPixelStride")
            lastLogAt = now
        }
    }

    /** Repeat period in ms: 1000 / fps, with fps clamped to 1..60. */
    private fun repeatPeriodMs(): Long = 1000L / fps.coerceIn(1, 60)

    /**
     * Convert an RGBA frame to NV12: one Y byte per pixel into [yOut], and for every 2x2 block one
     * U/V pair from the block's averaged colour into [uvOut]. Missing right/bottom neighbours of a
     * block fall back to its top-left pixel.
     */
    private fun rgbaToNv12(
        rgba: ByteBuffer,
        rowStride: Int,
        pixelStride: Int,
        w: Int,
        h: Int,
        yOut: ByteBuffer,
        uvOut: ByteBuffer,
    ) {
        // A non-positive pixel stride falls back to 4 bytes per RGBA pixel.
        val px = if (pixelStride <= 0) 4 else pixelStride
        // nextRowOffset always points one source row below srcRowOffset, at the bottom pixels of
        // the current 2x2 block.
        var nextRowOffset = rowStride
        var yRowOffset = 0
        var srcRowOffset = 0
        var uvIndex = 0
        for (row in 0 until h step 2) {
            val hasNextRow = row + 1 < h
            for (col in 0 until w step 2) {
                val nextCol = col + 1
                val hasNextCol = nextCol < w
                val colOffset = col * px

                val topLeft = srcRowOffset + colOffset
                val r00 = rgba.get(topLeft).toInt() and 0xff
                val g00 = rgba.get(topLeft + 1).toInt() and 0xff
                val b00 = rgba.get(topLeft + 2).toInt() and 0xff
                // Integer BT.601 limited-range luma: black gives 16, white (255,255,255) gives
                // (56100 + 128) shr 8 + 16 = 235. The alpha byte is ignored.
                yOut.put(yRowOffset + col, clampByte(((66 * r00 + 129 * g00 + 25 * b00 + 128) shr 8) + 16))

                val r01: Int
                val g01: Int
                val b01: Int
                if (hasNextCol) {
                    val topRight = topLeft + px
                    r01 = rgba.get(topRight).toInt() and 0xff
                    g01 = rgba.get(topRight + 1).toInt() and 0xff
                    b01 = rgba.get(topRight + 2).toInt() and 0xff
                    yOut.put(yRowOffset + col + 1, clampByte(((66 * r01 + 129 * g01 + 25 * b01 + 128) shr 8) + 16))
                } else {
                    r01 = r00
                    g01 = g00
                    b01 = b00
                }

                val r10: Int
                val g10: Int
                val b10: Int
                if (hasNextRow) {
                    val bottomLeft = nextRowOffset + colOffset
                    r10 = rgba.get(bottomLeft).toInt() and 0xff
                    g10 = rgba.get(bottomLeft + 1).toInt() and 0xff
                    b10 = rgba.get(bottomLeft + 2).toInt() and 0xff
                    yOut.put(yRowOffset + w + col, clampByte(((66 * r10 + 129 * g10 + 25 * b10 + 128) shr 8) + 16))
                } else {
                    r10 = r00
                    g10 = g00
                    b10 = b00
                }

                val r11: Int
                val g11: Int
                val b11: Int
                if (hasNextRow && hasNextCol) {
                    val bottomRight = nextCol * px + nextRowOffset
                    r11 = rgba.get(bottomRight).toInt() and 0xff
                    g11 = rgba.get(bottomRight + 1).toInt() and 0xff
                    b11 = rgba.get(bottomRight + 2).toInt() and 0xff
                    yOut.put(yRowOffset + w + col + 1, clampByte(((66 * r11 + 129 * g11 + 25 * b11 + 128) shr 8) + 16))
                } else {
                    r11 = r00
                    g11 = g00
                    b11 = b00
                }

                // Edge blocks average duplicated top-left values, so a lone pixel's colour passes
                // through unchanged.
                val rAvg = (r00 + r01 + r10 + r11) shr 2
                val gAvg = (g00 + g01 + g10 + g11) shr 2
                val bAvg = (b00 + b01 + b10 + b11) shr 2
                // Neutral greys give U = V = 128; for white the weighted sum is 0, so (0 + 128)
                // shr 8 + 128 = 128.
                val u = clampByte(((-38 * rAvg - 74 * gAvg + 112 * bAvg + 128) shr 8) + 128)
                val v = clampByte(((112 * rAvg - 94 * gAvg - 18 * bAvg + 128) shr 8) + 128)
                uvOut.put(uvIndex, u)
                uvOut.put(uvIndex + 1, v)
                uvIndex += 2
            }
            // Each iteration writes two output rows and consumes two source rows; rowStride, not w
            // * px, is used because rows may carry padding.
            yRowOffset += w * 2
            val rowStep = rowStride * 2
            srcRowOffset += rowStep
            nextRowOffset += rowStep
        }
    }

    /** Detach the local preview sink. */
    fun clearLocalTee() { localTeeCallback = null }

    /** True while a projection is being captured. */
    fun isRunning() = running.get()

    /**
     * Register the in-process preview sink. Invoked on the capture handler with the NV12 planes
     * just before they are pushed to native code.
     */
    fun setLocalTee(cb: (ByteBuffer, Int, ByteBuffer, Int, Int, Int) -> Unit) { localTeeCallback = cb }

    /** Wire the hook fired when the projection stops on its own. */
    fun setOnProjectionStopped(cb: (() -> Unit)?) { onProjectionStopped = cb }

    /** Begin capturing from an already-consented [projection]. Ignored while already running. */
    @android.annotation.SuppressLint("WrongConstant")
    fun start(projection: MediaProjection) {
        // getAndSet makes a second concurrent start return here instead of creating a second
        // thread and display.
        if (running.getAndSet(true)) {
            SdkLog.w(TAG, "start() — already running, ignoring")
            return
        }
        // Capture dimensions follow the display's aspect ratio; stored in the fields and used for
        // both the ImageReader and the VirtualDisplay.
        val (cw, ch) = pickCaptureSize()
        captureWidth = cw
        captureHeight = ch
        this.projection = projection
        // Frame conversion and pushes run here at maximum thread priority to keep up with the
        // frame rate.
        val thread = HandlerThread("videosdk-screenshare").apply {
            priority = Thread.MAX_PRIORITY
        }
        thread.start()
        captureThread = thread
        val handler = Handler(thread.looper)
        captureHandler = handler

        // `onStop` posts the full local `cleanup()` to the capture handler instead of running it
        // on the thread that delivers the callback.
        val stopCallback = object : MediaProjection.Callback() {
            override fun onStop() {
                SdkLog.i(TAG, "MediaProjection.onStop()")
                // getAndSet makes this single-shot vs stop(): if stop() already flipped running
                // to false, native stop and the hook are skipped here.
                val wasRunning = running.getAndSet(false)
                if (wasRunning) {
                    runCatching { VideoSDKBridge.nativeScreenShareStop() }
                        .onFailure { SdkLog.w(TAG, "nativeScreenShareStop threw", it) }
                }
                // The owner's hook is taken only when this callback performed the stop; after
                // stop() it is skipped.
                val cb = if (wasRunning) onProjectionStopped else null
                onProjectionStopped = null
                // Cleanup is posted so it runs on the capture thread after this callback returns,
                // in order with any frame or tick already queued.
                handler.post { cleanup() }
                // Notify the owner that the projection stopped on its own.
                cb?.invoke()
            }
        }
        projectionCallback = stopCallback
        // A failed registration is only logged; capture continues but an external stop will not be
        // observed.
        runCatching { projection.registerCallback(stopCallback, handler) }
            .onFailure { SdkLog.w(TAG, "registerCallback threw", it) }

        // ImageReader has the same size as the VirtualDisplay.
        val reader = ImageReader.newInstance(cw, ch, PixelFormat.RGBA_8888, 4)
        reader.setOnImageAvailableListener({ onImageAvailable(it) }, handler)
        imageReader = reader

        SdkLog.i(TAG, "creating VirtualDisplay ${cw}x${ch}@${fps}fps (RGBA_8888)")
        try {
            virtualDisplay = projection.createVirtualDisplay(
                "videosdk-screenshare",
                cw, ch,
                VIRTUAL_DISPLAY_DPI,
                VIRTUAL_DISPLAY_FLAGS,
                reader.surface,
                null,
                handler,
            )
        } catch (e: Throwable) {
            SdkLog.e(TAG, "createVirtualDisplay threw", e)
            // running is cleared before cleanup so a later start is not rejected as already
            // running.
            running.set(false)
            cleanup()
            return
        }
        // Arm the repeat-frame ticker. First tick fires after one period.
        handler.postDelayed(repeatFrameTask, repeatPeriodMs())
    }

    /** Stop capturing and tear down the virtual display / thread. Idempotent. */
    fun stop() {
        // Only the call that flips running from true proceeds; later calls, or a stop after
        // onStop, return immediately.
        if (!running.getAndSet(false)) return
        SdkLog.i(TAG, "stop() requested, pushed=${frameCounter.get()} " +
            "captured=$capturedCount repeated=$repeatedCount luma=$lastLuma")
        runCatching { VideoSDKBridge.nativeScreenShareStop() }
            .onFailure { SdkLog.w(TAG, "nativeScreenShareStop threw", it) }
        // Do the Android-side cleanup on the capture handler thread and wait up to one second for
        // it. Without a handler, clean up synchronously here.
        val h = captureHandler
        if (h != null) {
            val latch = java.util.concurrent.CountDownLatch(1)
            // Posting keeps teardown on the capture thread, after any frame currently being
            // handled; the caller blocks up to one second and continues on timeout.
            h.post { cleanup(); latch.countDown() }
            try {
                if (!latch.await(1000L, TimeUnit.MILLISECONDS)) {
                    SdkLog.w(TAG, "stop() cleanup latch timeout")
                }
            } catch (_: InterruptedException) {
                // Restores the interrupt flag that await cleared, leaving cleanup to finish on the
                // capture thread.
                Thread.currentThread().interrupt()
            }
        } else {
            cleanup()
        }
    }
}
