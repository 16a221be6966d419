/*
 * Captures audio that other apps are playing, limited to media, game and unknown usages, from a
 * MediaProjection as 48 kHz mono 16-bit PCM, and feeds it into SystemAudioBuffer one 960-sample
 * frame at a time. start() claims the running flag, then checks permission, builds the capture
 * config and AudioRecord, and confirms it is recording; every failure path resets the flag so a
 * later start() can try again. Only after that does it enable and clear the buffer and spawn a
 * reader thread that owns and finally releases the record. stop() clears the flag, disables and
 * empties the buffer, and detaches the thread, whose loop exits at its next check.
 */
package live.videosdk.rtc.android.internal.capture

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.projection.MediaProjection
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import live.videosdk.rtc.android.internal.logging.SdkLog

private const val TAG = "SysAudio"

private const val SAMPLE_RATE_HZ = 48_000

/**
 * At 48000 Hz, 960 samples make one 20 ms frame.
 */
private const val FRAME_SAMPLES = 960

internal class SystemAudioCapture(
    private val context: Context,
    private val projection: MediaProjection,
) {
    private val running = AtomicBoolean(false)
    /** The current capture thread; one that is no longer it leaves its loop. */
    @Volatile
    private var thread: Thread? = null

    fun start() {
        // getAndSet claims the flag atomically, so when two start() calls race, only one does the
        // setup.
        if (running.getAndSet(true)) {
            SdkLog.w(TAG, "start() — already running")
            return
        }
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED) {
            SdkLog.w(TAG, "RECORD_AUDIO not granted — system-audio capture disabled")
            running.set(false)
            return
        }
        val config: AudioPlaybackCaptureConfiguration = try {
            AudioPlaybackCaptureConfiguration.Builder(projection)
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                .build()
        } catch (t: Throwable) {
            SdkLog.e(TAG, "AudioPlaybackCaptureConfiguration build failed", t)
            running.set(false); return
        }

        val minBuf = AudioRecord.getMinBufferSize(
            SAMPLE_RATE_HZ, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // Example: a minBuf of 3840 gives maxOf(3840, 1920) * 2 = 7680 bytes; a negative error
        // code from getMinBufferSize falls back to 1920 * 2 = 3840.
        val bufSize = (maxOf(minBuf, FRAME_SAMPLES * 2) * 2)  // 2 bytes/sample, double the min
        val record = try {
            AudioRecord.Builder()
                .setAudioPlaybackCaptureConfig(config)
                .setAudioFormat(AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(SAMPLE_RATE_HZ)
                    .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                    .build())
                .setBufferSizeInBytes(bufSize)
                .build()
        } catch (t: Throwable) {
            SdkLog.e(TAG, "AudioRecord.Builder threw", t)
            running.set(false); return
        }
        // The builder can return a record that never initialised, which is released here instead
        // of being left holding its native resources.
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            SdkLog.e(TAG, "AudioRecord state=${record.state}, expected INITIALIZED — bailing")
            running.set(false)
            runCatching { record.release() }
            return
        }

        try {
            record.startRecording()
        } catch (t: Throwable) {
            SdkLog.e(TAG, "AudioRecord.startRecording threw", t)
            running.set(false); runCatching { record.release() }; return
        }
        // startRecording can return without throwing and still not be recording, so the state is
        // checked again.
        if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            SdkLog.e(TAG, "AudioRecord recordingState=${record.recordingState} — bailing")
            running.set(false)
            runCatching { record.stop(); record.release() }
            return
        }
        // The buffer is enabled only once recording is confirmed, and frames left from an earlier
        // session are dropped.
        SystemAudioBuffer.enabled = true
        SystemAudioBuffer.clear()
        SdkLog.i(TAG, "AudioRecord started — sampleRate=$SAMPLE_RATE_HZ frame=$FRAME_SAMPLES")

        val t = Thread({
            val buf = ShortArray(FRAME_SAMPLES)
            var totalFrames = 0L
            var peakAbs = 0
            // The thread leaves once the flag is cleared or once stop() or a newer start() no
            // longer points thread at it.
            while (running.get() && thread === Thread.currentThread()) {
                val read = try {
                    // READ_BLOCKING waits for the whole frame; the result is the sample count, or
                    // a negative error code that ends the loop below.
                    record.read(buf, 0, FRAME_SAMPLES, AudioRecord.READ_BLOCKING)
                } catch (t: Throwable) {
                    SdkLog.e(TAG, "AudioRecord.read threw", t)
                    break
                }
                if (read <= 0) {
                    SdkLog.w(TAG, "AudioRecord.read returned $read — stopping"); break
                }
                // peakAbs holds the largest absolute sample seen since the last log line.
                for (i in 0 until read) if (abs(buf[i].toInt()) > peakAbs) peakAbs = abs(buf[i].toInt())
                // buf is reused on every pass, so each pushed frame is a fresh copy; a short read
                // keeps only the samples read.
                val copy = if (read == FRAME_SAMPLES) buf.copyOf(FRAME_SAMPLES) else buf.copyOf(read)
                SystemAudioBuffer.push(copy)
                totalFrames++
                if (totalFrames == 1L || totalFrames % 100 == 0L) {
                    SdkLog.i(TAG, "captured frames=$totalFrames peakAbs=$peakAbs")
                    peakAbs = 0
                }
            }
            // The record is stopped and released here by the thread that reads it, not in stop().
            runCatching { record.stop(); record.release() }
                .onFailure { SdkLog.w(TAG, "AudioRecord.stop/release threw", it) }
            // A loop that ended on a failed read stops the capture, so a later start() runs again.
            if (thread === Thread.currentThread()) stop()
            SdkLog.i(TAG, "capture loop exit, total frames=$totalFrames")
        }, "videosdk-system-audio-capture")
        t.priority = Thread.MAX_PRIORITY
        // Set before the thread starts, since its loop runs only while it is the current thread.
        thread = t
        t.start()
    }

    fun stop() {
        // Returns at once when not running, so a second stop(), or the loop's own call after
        // stop(), does nothing.
        if (!running.getAndSet(false)) return
        SystemAudioBuffer.enabled = false
        SystemAudioBuffer.clear()
        thread?.interrupt(); thread = null
        SdkLog.i(TAG, "stop() requested")
    }
}
