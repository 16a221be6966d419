package live.videosdk.rtc.android.internal.ffi

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.util.concurrent.atomic.AtomicReference
import live.videosdk.rtc.android.internal.capture.SystemAudioBuffer
import live.videosdk.rtc.android.internal.logging.SdkLog
import live.videosdk.rtc.android.lib.VideoSDKError
import live.videosdk.rtc.android.lib.tracing.ComponentCategory
import live.videosdk.rtc.android.lib.tracing.SdkTracer
import unnamed.DispatchRunnable

/**
 * Streams microphone PCM into the native core via [VideoSDKBridge.nativePushAudioCapture].
 *
 * A dedicated thread reads 960-sample frames from [AudioRecord] with blocking
 * reads, optionally mixes in system audio, and pushes them upstream.
 */
class MicCapture {

    /**
     * Holds the token of the live capture loop, or null when stopped. Loops compare it by
     * identity, so each start() owns exactly one loop.
     */
    private val liveLoop = AtomicReference<Any?>(null)

    private var thread: Thread? = null

    /**
     * Invoked on the capture thread when the capture loop dies unexpectedly
     * (an `AudioRecord.read` failure), after the AudioRecord has been released.
     */
    @Volatile var onCaptureLost: (() -> Unit)? = null
    val isRunning: Boolean get() = liveLoop.get() != null

    /**
     * Normal outbound mode. When false, mic frames are still read but are not
     * pushed into `nativePushAudioCapture`.
     */
    @Volatile var pushing: Boolean = true

    /** Override that makes the loop push mic frames even while [pushing] is false. */
    @Volatile var precallPush: Boolean = false

    /**
     * Set to a [VideoSDKError] when the last [start] attempt failed, null after
     * a successful start. Publishers read this in the failure branch to surface
     * a precise reason.
     */
    @Volatile var startFailure: VideoSDKError? = null
        private set

    /**
     * Build an [AudioRecord] with bounded retry and a linearly growing sleep
     * between attempts, so a short-lived uninitialized state doesn't kill the mic.
     */
    private fun openRecordWithRetry(): AudioRecord? {
        // The minimum is at least one frame in bytes (960 × 2 = 1920). The record is created with
        // twice this value.
        val minBuf = AudioRecord.getMinBufferSize(
            SAMPLE_RATE_HZ,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        ).coerceAtLeast(FRAME_SAMPLES * 2)

        // This is reported when every attempt yields a record that never initialized.
        var lastError: VideoSDKError = VideoSDKError.ERROR_MICROPHONE_IN_USE
        // There are three attempts with sleeps of 150 ms and 300 ms between them, and no sleep
        // after the last.
        for (attempt in 1..MAX_INIT_ATTEMPTS) {
            val record: AudioRecord? = try {
                AudioRecord(
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    SAMPLE_RATE_HZ,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    minBuf * 2,
                )
            } catch (se: SecurityException) {
                // Permission missing or revoked; retrying will not help.
                SdkLog.w(TAG, "AudioRecord ctor refused (attempt $attempt/$MAX_INIT_ATTEMPTS)", se)
                // Returns at once without further attempts.
                startFailure = VideoSDKError.ERROR_MICROPHONE_ACCESS_DENIED_OR_DISMISSED
                return null
            } catch (t: Throwable) {
                SdkLog.w(TAG, "AudioRecord ctor threw (attempt $attempt/$MAX_INIT_ATTEMPTS)", t)
                lastError = VideoSDKError.ERROR_AUDIO_TRACK_CREATION_FAILED
                // null falls through to the sleep and the next attempt.
                null
            }

            if (record != null) {
                if (record.state == AudioRecord.STATE_INITIALIZED) {
                    if (attempt > 1) SdkLog.i(TAG, "AudioRecord initialized on attempt $attempt")
                    return record
                }
                SdkLog.w(TAG, "AudioRecord uninitialized (state=${record.state}, attempt $attempt/$MAX_INIT_ATTEMPTS)")
                // Release the half-initialized record before sleeping.
                releaseQuietly(record)
                lastError = VideoSDKError.ERROR_MICROPHONE_IN_USE
            }

            if (attempt < MAX_INIT_ATTEMPTS) {
                try {
                    Thread.sleep(INIT_RETRY_BASE_MS * attempt)
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                    // The interrupt flag is restored and the error from the latest attempt is
                    // reported.
                    startFailure = lastError
                    return null
                }
            }
        }
        startFailure = lastError
        return null
    }

    /** Release a record, logging instead of throwing on failure. */
    private fun releaseQuietly(record: AudioRecord) {
        runCatching { record.release() }
            .onFailure { SdkLog.w(TAG, "AudioRecord.release threw", it) }
    }

    @Suppress("Recycle")
    fun start(): Boolean {
        // A fresh identity token for this start. compareAndSet admits only one caller while a loop
        // is live.
        val gen = Any()
        if (!liveLoop.compareAndSet(null, gen)) {
            SdkLog.w(TAG, "start() — already running, ignoring")
            // Reports success when a loop is already live and leaves startFailure as it was.
            return true
        }
        // Only the caller that won the token clears the previous failure.
        startFailure = null

        val record = openRecordWithRetry()
        if (record == null) {
            // compareAndSet rather than `set(null)`: never clobber a newer owner.
            liveLoop.compareAndSet(gen, null)
            SdkTracer.error(
                "onWebRtcAudioRecordInitError: AudioRecord unavailable after " +
                    "$MAX_INIT_ATTEMPTS attempts — mic capture not started",
                ComponentCategory.MEDIA,
            )
            return false
        }
        try {
            record.startRecording()
        } catch (t: Throwable) {
            SdkLog.e(TAG, "AudioRecord.startRecording threw", t)
            releaseQuietly(record)
            liveLoop.compareAndSet(gen, null)
            // SecurityException means the permission is gone; IllegalStateException
            // is reported as mic-busy; anything else is a generic creation failure.
            startFailure = when (t) {
                is SecurityException -> VideoSDKError.ERROR_MICROPHONE_ACCESS_DENIED_OR_DISMISSED
                is IllegalStateException -> VideoSDKError.ERROR_MICROPHONE_IN_USE
                else -> VideoSDKError.ERROR_AUDIO_TRACK_CREATION_FAILED
            }
            SdkTracer.error(
                "onWebRtcAudioRecordStartError: ${t.message}",
                ComponentCategory.MEDIA,
            )
            return false
        }
        // `startRecording()` can return without throwing while the record never
        // enters RECORDING; surface that as a mic-busy error.
        if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            SdkLog.e(TAG, "AudioRecord did not enter RECORDING (state=${record.recordingState})")
            releaseQuietly(record)
            liveLoop.compareAndSet(gen, null)
            startFailure = VideoSDKError.ERROR_MICROPHONE_IN_USE
            SdkTracer.error(
                "onWebRtcAudioRecordStartError: recordingState=${record.recordingState}",
                ComponentCategory.MEDIA,
            )
            return false
        }
        SdkLog.i(TAG, "AudioRecord started — sampleRate=$SAMPLE_RATE_HZ frame=$FRAME_SAMPLES")

        // The record is handed to the loop thread, which stops and releases it on exit.
        val t = Thread(
            DispatchRunnable(this, gen, record, 8),
            "videosdk-mic-capture",
        )
        t.priority = Thread.MAX_PRIORITY
        t.start()
        thread = t
        return true
    }

    fun stop() {
        // Clearing the token ends the loop at its next check. With blocking reads that happens
        // after the current read returns, and the loop, not stop(), releases the record.
        if (liveLoop.getAndSet(null) == null) return
        thread?.interrupt()
        thread = null
        SdkLog.i(TAG, "stop() requested")
    }

    /** The capture thread's body: reads [record] and pushes frames while [gen] owns the loop. */
    fun runCaptureLoop(gen: Any, record: AudioRecord) {
        val frame = ShortArray(FRAME_SAMPLES)
        var totalPushed = 0L
        var exitFatal = false

        // Identity check, so a token set by a newer start() also ends this loop.
        while (liveLoop.get() === gen) {
            val read = try {
                record.read(frame, 0, FRAME_SAMPLES, AudioRecord.READ_BLOCKING)
            } catch (t: Throwable) {
                SdkLog.e(TAG, "AudioRecord.read threw", t)
                exitFatal = true
                break
            }
            // A read of zero is treated as fatal, the same as an error code.
            if (read <= 0) {
                SdkLog.w(TAG, "AudioRecord.read returned $read, stopping")
                exitFatal = true
                break
            }

            // System-audio mixing: sum the next system PCM frame into the mic
            // frame with a saturating 16-bit add. `poll()` returns null when no
            // system frame is available, and the mic frame goes upstream unchanged.
            if (SystemAudioBuffer.enabled) {
                val sysFrame = SystemAudioBuffer.poll()
                if (sysFrame != null) {
                    val sysFrameSamples = sysFrame.size
                    // Only the overlapping samples are summed. The tail of a longer system frame
                    // is discarded, and extra mic samples stay as read.
                    val mix = if (sysFrameSamples < read) sysFrameSamples else read
                    for (i in 0 until mix) {
                        // In Kotlin, Short + Short gives an Int, so this sum cannot wrap; for
                        // example 30000 + 10000 = 40000 clips to 32767.
                        val mixed = frame[i] + sysFrame[i]
                        // Clip rather than wrap where the sum overflows 16 bits.
                        val sat = when {
                            mixed > Short.MAX_VALUE -> Short.MAX_VALUE
                            mixed < Short.MIN_VALUE -> Short.MIN_VALUE
                            else -> mixed.toShort()
                        }
                        frame[i] = sat
                    }
                }
            }

            // When neither flag is set the frame is read but dropped.
            if (pushing || precallPush) {
                // Only `read` samples are pushed, even when that is less than a full frame.
                totalPushed += VideoSDKBridge.nativePushAudioCapture(frame, 0, read)
            }
        }

        @Suppress("TooGenericExceptionCaught") // cleanup path, not contract-checking
        try {
            // This is also reached after stop(), so the loop thread is always the one that
            // releases the record.
            record.stop()
            record.release()
        } catch (t: Throwable) {
            SdkLog.w(TAG, "AudioRecord.stop/release threw", t)
        }
        SdkLog.i(TAG, "capture loop exit, pushed total=$totalPushed samples")

        // If the loop died on its own (rather than through stop(), where
        // `liveLoop` is already null), clear `liveLoop` so `isRunning` reads
        // the truth, emit a tracer error and notify [onCaptureLost].
        if (exitFatal && liveLoop.compareAndSet(gen, null)) {
            SdkTracer.error(
                "onWebRtcAudioRecordError: capture loop died mid-call — " +
                    "un-publishing the mic",
                ComponentCategory.MEDIA,
            )
            // A throwing handler must not propagate out of the loop's cleanup.
            runCatching { onCaptureLost?.invoke() }
                .onFailure { SdkLog.e(TAG, "onCaptureLost handler threw", it) }
        }
    }
}

private const val TAG = "Mic"

private const val SAMPLE_RATE_HZ = 48_000
private const val FRAME_SAMPLES = 960 // 20 ms at 48 kHz mono

/**
 * Retry budget for [MicCapture] record creation. Attempt `n` is followed by a
 * sleep of `INIT_RETRY_BASE_MS * n` before the next one.
 */
private const val MAX_INIT_ATTEMPTS = 3
private const val INIT_RETRY_BASE_MS = 150L
