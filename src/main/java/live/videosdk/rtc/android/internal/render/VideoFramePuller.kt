package live.videosdk.rtc.android.internal.render

import java.nio.ByteBuffer
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.yield
import live.videosdk.rtc.android.VideoSDK
import live.videosdk.rtc.android.internal.capture.LocalShareTap
import live.videosdk.rtc.android.internal.ffi.VideoSDKBridge
import live.videosdk.rtc.android.internal.logging.SdkLog
import live.videosdk.rtc.android.render.FrameSink

/**
 * Per-stream poll loop that pulls decoded frames (remote I420 or local-share NV12)
 * and forwards them to a [FrameSink].
 */
internal class VideoFramePuller(
    private val peerId: String,
    private val isShare: Boolean,
    private val sink: FrameSink,
) {
    /**
     * With SupervisorJob, a loop that fails does not cancel the scope, so start() can still launch
     * on it afterwards.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private var job: Job? = null

    companion object {
        private const val TAG = "VideoFramePuller"

        /**
         * Placeholder direct buffer passed to the native calls where no real
         * plane buffer has been allocated yet.
         */
        private val EMPTY_BUF: ByteBuffer = ByteBuffer.allocateDirect(1)

        /**
         * How long to wait before re-checking the local tap when the producer's
         * `frameSeq` has not changed since the last successful pull.
         */
        private const val NEW_FRAME_WAIT_MS = 10L

        /**
         * Poll period applied on the local-tap path when no usable frame was pulled.
         */
        private const val POLL_PERIOD_MS = 33L
    }

    fun start() {
        // Idempotent: if a loop is already running, don't spawn a second one.
        if (job?.isActive == true) return
        SdkLog.i(TAG, "start peer=$peerId share=$isShare")
        job = scope.launch { runLoop() }
    }

    fun stop() {
        SdkLog.i(TAG, "stop peer=$peerId share=$isShare")
        // Snapshot and clear first so a later `start()` spawns a fresh loop
        // while the old one is joined below.
        val j = job
        job = null
        if (j == null) return
        j.cancel()
        // Wait at most 500 ms for the cancelled loop to finish.
        runBlocking {
            // withTimeoutOrNull returns null only when the timeout expires. A completed join
            // yields Unit.
            val joined = withTimeoutOrNull(500L) { j.join() }
            if (joined == null) {
                SdkLog.w(TAG, "stop: puller join timed out for peer=$peerId")
            }
        }
    }

    private suspend fun runLoop() {
        // Resolved once per start.
        val localShare = isShare && LocalPeerRegistry.matches(peerId)
        // The producer writes the reported width into index 0 and the height into index 1.
        val localDimsOut = IntArray(2)
        // Per-frame-seq change detector for the local-tap path.
        val localGate = FrameGate()
        // Target frame rate of the local camera; null for shares and remote peers.
        val pacer = FramePacer {
            if (!isShare && LocalPeerRegistry.matches(peerId)) {
                VideoSDK.clientOrNull()?.getCameraCapture()?.targetFps
            } else {
                null
            }
        }
        // One pooled I420 buffer is acquired per remote poll; ownership passes to the
        // sink when a frame is delivered, otherwise it is released back to the pool.
        val i420Pool = I420BufferPool()
        // Java-side NV12 buffers for the local-tap path, allocated once the producer
        // reports its dimensions and re-allocated on dimension change.
        var nv12Y: ByteBuffer? = null
        var nv12Uv: ByteBuffer? = null
        var lastWidth = 0
        var lastHeight = 0

        // Diagnostic counters, logged at most every 2 s.
        var iter = 0L
        var polls = 0L
        var rc1 = 0L
        var rcNeg = 0L
        var rc0 = 0L
        var fanOut = 0L
        var lastLogTick = 0L

        try {
            while (coroutineContext.isActive) {
                iter++
                var width = lastWidth
                var height = lastHeight
                val rc: Int
                if (localShare) {
                    val seq = LocalShareTap.frameSeq.get()
                    // The seq gate applies only once dimensions are known, so the first pulls
                    // always reach the tap and can discover the size.
                    if (lastWidth > 0 && lastHeight > 0 && !localGate.isNew(seq)) {
                        // Same frame as last time; give the producer time to render a new one.
                        delay(NEW_FRAME_WAIT_MS)
                        continue
                    }
                    val y = nv12Y
                    val uv = nv12Uv
                    // The row stride passed to the tap must be at least 1, even on the first
                    // probe, where lastWidth is still 0.
                    val tightW = if (lastWidth < 1) 1 else lastWidth
                    rc = try {
                        LocalShareTap.pull(
                            y ?: EMPTY_BUF, tightW,
                            uv ?: EMPTY_BUF, tightW,
                            lastWidth, lastHeight, localDimsOut,
                        )
                    } catch (t: Throwable) {
                        SdkLog.e(TAG, "frame poll threw for $peerId (localShare=$localShare)", t)
                        // A throwing pull ends the loop for good. The job then becomes inactive,
                        // so a later start() launches a new loop.
                        break
                    }
                    if (rc == 1) {
                        // Y plane (full res) + interleaved UV plane (half res) were written
                        // into the direct buffers.
                        if (y != null && uv != null && lastWidth > 0 && lastHeight > 0) {
                            // The seq is recorded only after a frame reaches the sink, so a pull
                            // that wrote nothing is retried instead of being skipped as already
                            // seen.
                            localGate.mark(seq)
                            sink.onFrameNv12(
                                y, lastWidth,
                                uv, lastWidth,
                                lastWidth, lastHeight,
                                0, System.nanoTime(),
                            )
                            fanOut++
                        }
                    } else if (rc == -1 && localDimsOut[0] > 0 && localDimsOut[1] > 0 &&
                        (localDimsOut[0] != lastWidth || localDimsOut[1] != lastHeight)
                    ) {
                        // Dimensions changed or first frame: re-allocate the buffers
                        // and retry on the next iteration without sleeping.
                        width = localDimsOut[0]
                        height = localDimsOut[1]
                        nv12Y = ByteBuffer.allocateDirect(width * height)
                        // NV12 keeps U and V interleaved at half width and half height, so this
                        // plane is half the Y size. For example, 1280x720 gives 921600 Y bytes and
                        // 460800 UV bytes.
                        nv12Uv = ByteBuffer.allocateDirect(width * height / 2)
                    } else {
                        // No usable frame yet.
                        delay(POLL_PERIOD_MS)
                    }
                } else {
                    val v: Long = try {
                        if (lastWidth > 0 && lastHeight > 0) {
                            // The pooled buffer is sized from the last reported dimensions, which
                            // the native call is also told to expect.
                            val frame = i420Pool.acquire(lastWidth, lastHeight)
                            val nv = VideoSDKBridge.nativePollVideoPlaybackI420(
                                peerId, isShare,
                                frame.dataY, frame.strideY,
                                frame.dataU, frame.strideU,
                                frame.dataV, frame.strideV,
                                lastWidth, lastHeight, localDimsOut,
                                pacer.lastVersion,
                            )
                            if (nv > 0) {
                                // Ownership transfers to sink.
                                sink.onFrameI420(frame, 0, System.nanoTime())
                                fanOut++
                            } else {
                                // No frame delivered: return the buffer to the pool.
                                frame.release()
                            }
                            nv
                        } else {
                            // First-frame probe: no buffers to write yet, just discover
                            // dimensions.
                            VideoSDKBridge.nativePollVideoPlaybackI420(
                                peerId, isShare,
                                EMPTY_BUF, 1,
                                EMPTY_BUF, 1, EMPTY_BUF, 1,
                                0, 0, localDimsOut,
                                pacer.lastVersion,
                            )
                        }
                    } catch (t: Throwable) {
                        SdkLog.e(TAG, "I420 poll threw for $peerId", t)
                        break
                    }
                    // Positive results count as delivered and exactly -1 means a size report. Zero
                    // and any other negative value are tallied together as rc0.
                    rc = if (v > 0) 1 else if (v == -1L) -1 else 0
                    if (v == -1L && localDimsOut[0] > 0 && localDimsOut[1] > 0 &&
                        (localDimsOut[0] != lastWidth || localDimsOut[1] != lastHeight)
                    ) {
                        // New dimensions reported: re-poll immediately with them.
                        width = localDimsOut[0]
                        height = localDimsOut[1]
                    } else {
                        // Any non-delivering result other than a new size waits for whatever
                        // interval the pacer derives from this result.
                        delay(pacer.afterPoll(v))
                    }
                }

                polls++
                if (rc == 1) rc1++
                else if (rc == -1) rcNeg++
                else if (rc == 0) rc0++

                val now = System.currentTimeMillis()
                // lastLogTick starts at 0, so the first iteration always logs.
                if (now - lastLogTick > 2000L) {
                    SdkLog.d(
                        TAG,
                        "poll peer=$peerId polls=$polls rc1=$rc1 rc0=$rc0 rc-1=$rcNeg " +
                            "dims=${width}x$height emitted=$fanOut",
                    )
                    lastLogTick = now
                }
                // New dimensions are committed only here, after the buffers have been reallocated,
                // so the next iteration pulls with buffers that match lastWidth and lastHeight.
                lastWidth = width
                lastHeight = height

                // The dimension-change branches return without any delay, so this yield is what
                // lets cancellation and other coroutines run between immediate re-polls.
                yield()
            }
        } finally {
            // The pool is closed on every exit path, including cancellation from stop() and a
            // thrown poll.
            i420Pool.close()
            SdkLog.i(TAG, "loop exit peer=$peerId frames=$fanOut")
        }
    }
}
