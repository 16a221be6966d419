package live.videosdk.rtc.android.internal.ffi

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import live.videosdk.rtc.android.VideoSDK
import live.videosdk.rtc.android.internal.logging.SdkLog
import live.videosdk.rtc.android.lib.audio.AudioRoutingManager

private const val TAG = "Playback"

private const val SAMPLE_RATE_HZ = 48_000
private const val FRAME_SAMPLES = 960 // 20 ms at 48 kHz mono

/** Consecutive pull errors before giving up. */
private const val MAX_CONSECUTIVE_PULL_ERRORS = 100

/** Nap between retries on a pull error. */
private const val PULL_ERROR_NAP_MS = 50L

/**
 * A track whose playback head has not moved for this long while writes
 * return `0` is treated as stuck and rebuilt.
 */
private const val DRAIN_STALL_MS = 3_000L

/** Backoff bounds for retrying a failed AudioTrack open. */
private const val REOPEN_BACKOFF_MIN_MS = 250L
private const val REOPEN_BACKOFF_MAX_MS = 2_000L

/**
 * Grace period [AudioPlayback.stop] gives the playback thread to release its
 * [AudioTrack] before returning. Past this we log and move on.
 */
private const val STOP_JOIN_MS = 300L

/** Pause between retries after a non-blocking [AudioTrack.write] returns `0` (buffer full). */
private const val WRITE_RETRY_SLEEP_MS = 5L

/**
 * Plays the mixed remote audio pulled from the native core
 * ([VideoSDKBridge.nativePullAudioPlayback]) through a platform [AudioTrack].
 *
 * The [AudioTrack] is created and owned by the playback thread. It is rebuilt
 * when it fails to open, when a write returns an error, or when it stops
 * draining; the previous track is released before a new one is opened.
 */
class AudioPlayback(private val appContext: Context? = null) {

    private val running = AtomicBoolean(false)
    // Lifecycle generation. Every start() bumps it; the loop compares its captured
    // generation each iteration so a thread left over from a rapid stop→start exits.
    private val generation = AtomicLong(0)
    private var thread: Thread? = null
    /** The manager start() brought up, which stop() releases: the SDK's or a local fallback. */
    private var routingManager: AudioRoutingManager? = null

    /** Sleep up to [ms]; `false` if interrupted (caller should exit the loop). */
    private fun nap(ms: Long): Boolean = try {
        Thread.sleep(ms)
        true
    } catch (e: InterruptedException) {
        Thread.currentThread().interrupt()
        false
    }

    /**
     * Build and start a fresh 48 kHz mono AudioTrack. Returns `null` (logged)
     * instead of throwing on any failure so the loop can retry.
     */
    private fun openTrack(): AudioTrack? {
        // The buffer is at least 46_080 bytes, which is 24 frames of 960 16-bit samples (480 ms at
        // 48 kHz). The platform minimum is used instead when it is larger.
        val bufferBytes = maxOf(
            AudioTrack.getMinBufferSize(
                SAMPLE_RATE_HZ,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            ),
            46_080,
        )

        // AudioTrack.Builder.build() can throw synchronously; catch it, log it,
        // and let the loop's backoff retry.
        val track: AudioTrack = try {
            AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        // Matches the IN_COMMUNICATION mode set on the routing manager.
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(),
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setSampleRate(SAMPLE_RATE_HZ)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .build(),
                )
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(bufferBytes)
                .build()
        } catch (t: Throwable) {
            SdkLog.e(TAG, "AudioTrack build threw", t)
            return null
        }

        // build() can return without throwing and still give an unusable track. That track is
        // released here so a failed open never leaks it.
        if (track.state != AudioTrack.STATE_INITIALIZED) {
            SdkLog.e(TAG, "AudioTrack failed to initialize (state=${track.state})")
            track.release()
            return null
        }
        // Treat a throwing play() the same as a build failure: log, release,
        // return null so the loop's backoff retries.
        try {
            track.play()
            SdkLog.i(TAG, "AudioTrack started — sampleRate=$SAMPLE_RATE_HZ bufferBytes=$bufferBytes")
            return track
        } catch (t: Throwable) {
            SdkLog.e(TAG, "AudioTrack.play() threw", t)
            track.release()
            return null
        }
    }

    /** Stop and release a track, logging instead of throwing on failure. */
    private fun releaseTrack(old: AudioTrack) {
        // pause() then flush() drops queued samples so they are not played out before stop().
        // release() is guarded separately, so it still runs when this group throws.
        runCatching {
            old.pause()
            old.flush()
            old.stop()
        }.onFailure { SdkLog.w(TAG, "old AudioTrack stop threw", it) }
        runCatching { old.release() }.onFailure { SdkLog.w(TAG, "old AudioTrack release threw", it) }
    }

    /**
     * Start pulling mixed remote audio and playing it out the speaker.
     * No-op if already started.
     */
    fun start() {
        // getAndSet lets only one of several concurrent start() calls go on. A loop that gave up
        // on pull errors has ended while running stays set, so start() then opens a new one.
        if (running.getAndSet(true) && thread?.isAlive != false) {
            SdkLog.w(TAG, "start() — already running, ignoring")
            return
        }
        // Bring up the shared AudioRoutingManager in communication mode. Falls
        // back to a locally created manager if VideoSDK has none.
        val ctx = appContext
        if (ctx != null) {
            runCatching {
                val mgr = VideoSDK.routingManagerOrCreate() ?: AudioRoutingManager(ctx).also {
                    SdkLog.w(TAG, "Falling back to local AudioRoutingManager — VideoSDK.initialize not called?")
                }
                mgr.start(null)
                // This is set as soon as start(null) succeeds and before setMediaMode, so stop()
                // still releases the route when setting the mode throws.
                routingManager = mgr
                mgr.setMediaMode(AudioManager.MODE_IN_COMMUNICATION)
                SdkLog.i(TAG, "AudioRoutingManager started, mode=IN_COMMUNICATION, active=${mgr.activeDevice}, available=${mgr.availableDevices}")
            }.onFailure {
                SdkLog.w(TAG, "AudioRoutingManager start failed", it)
            }
        }
        // A loop from an earlier start() still holds an older value and exits on its next check,
        // even if running was set true again.
        val gen = generation.incrementAndGet()
        val t = Thread(
            { startPlaybackLoop(gen) },
            "videosdk-audio-playback",
        )
        t.priority = Thread.MAX_PRIORITY
        t.start()
        // The thread is stored only after it has started. stop() reads this field to interrupt and
        // join it.
        thread = t
    }

    /** Stop pulling and release the audio track. No-op if not started. */
    fun stop() {
        // getAndSet pairs each effective stop() with one successful start(), so a repeated stop()
        // does nothing.
        if (!running.getAndSet(false)) return
        // Clear the field, but hold the Thread ref locally so we can join on it.
        val writerThread = thread
        thread = null
        // Interrupt first so the loop leaves any nap promptly.
        writerThread?.interrupt()
        // Join with a bounded deadline so stop() still returns promptly; the
        // loop releases its AudioTrack before exiting.
        writerThread?.let {
            // The join is bounded. runCatching also absorbs an InterruptedException raised on the
            // calling thread.
            runCatching { it.join(STOP_JOIN_MS) }
            if (it.isAlive) {
                SdkLog.w(TAG, "playback thread still alive ${STOP_JOIN_MS} ms after stop()")
            }
        }
        // Release the routing hold taken in start().
        routingManager?.let { mgr ->
            routingManager = null
            runCatching { mgr.releaseRoute() }
                .onFailure { SdkLog.w(TAG, "AudioRoutingManager releaseRoute failed", it) }
        }
        SdkLog.i(TAG, "stop() requested")
    }

    /**
     * Runs on the playback thread, which owns every AudioTrack it opens; `track` is never touched
     * from another thread.
     */
    private fun startPlaybackLoop(gen: Long) {
        val frame = ShortArray(FRAME_SAMPLES)
        // Drain-stall watchdog: last time the playback head advanced (or a
        // fresh track was opened).
        var lastMoveAt = System.currentTimeMillis()
        var lastDeliveredAt = System.currentTimeMillis()
        var trackOpenedTotal = 0L
        // Rate limit shared by the tick log and the pull-error warning.
        var lastDiagTs = 0L
        var lastPlayRetryAt = 0L
        var loopTickTotal = 0L
        var lastHead = 0
        var ringDryWarned = false
        var track: AudioTrack? = null
        var reopenBackoffMs = REOPEN_BACKOFF_MIN_MS
        var totalSamples = 0L
        var consecutiveErrors = 0

        loop@ while (running.get() && generation.get() == gen) {
            val samplesRead = try {
                // A negative count means an error and 0 means nothing was delivered. The write
                // below still sends all FRAME_SAMPLES of `frame` whatever count came back.
                VideoSDKBridge.nativePullAudioPlayback(frame, 0, FRAME_SAMPLES)
            } catch (t: Throwable) {
                SdkLog.e(TAG, "nativePullAudioPlayback threw", t)
                -1
            }

            if (samplesRead < 0) {
                consecutiveErrors++
                val now = System.currentTimeMillis()
                if (now - lastDiagTs > 1_000L) {
                    SdkLog.w(TAG, "nativePullAudioPlayback rc=$samplesRead consecutive=$consecutiveErrors — retrying")
                    lastDiagTs = now
                }
                // With a 50 ms nap per error, 100 consecutive errors make the loop give up after
                // roughly 5 s.
                if (consecutiveErrors >= MAX_CONSECUTIVE_PULL_ERRORS) {
                    SdkLog.e(TAG, "giving up after $consecutiveErrors consecutive pull errors")
                    break@loop
                }
                if (!nap(PULL_ERROR_NAP_MS)) break@loop
                continue
            }

            consecutiveErrors = 0

            if (samplesRead > 0) {
                lastDeliveredAt = System.currentTimeMillis()
                ringDryWarned = false
            }

            // ── Track lifecycle ─────────────────────────────────────────
            if (track == null) {
                // A track is opened only after a successful pull, so a run of pull errors never
                // opens one. While opening keeps failing, each pulled frame is dropped.
                val newTrack = openTrack()
                if (newTrack == null) {
                    SdkLog.w(TAG, "AudioTrack open failed — retry in ${reopenBackoffMs} ms")
                    if (!nap(reopenBackoffMs)) break@loop
                    // The backoff runs 250, 500, 1000 and 2000 ms, then stays at 2000 ms for every
                    // later failure.
                    reopenBackoffMs = (reopenBackoffMs * 2).coerceAtMost(REOPEN_BACKOFF_MAX_MS)
                    continue@loop
                }
                trackOpenedTotal++
                lastMoveAt = System.currentTimeMillis()
                track = newTrack
                // A fresh track's head starts at 0, so the watchdog compares against that.
                lastHead = 0
                reopenBackoffMs = REOPEN_BACKOFF_MIN_MS
            }

            // A local val keeps the write loop on one instance even after `track` is cleared
            // below.
            val current: AudioTrack = track

            // ── Write ───────────────────────────────────────────────────
            // Non-blocking writes; a full buffer returns 0 and is retried after
            // a short nap.
            var offset = 0
            while (offset < FRAME_SAMPLES && running.get() && generation.get() == gen) {
                val writeTs = System.currentTimeMillis()
                // If the track dropped out of PLAYING, re-assert play() on the
                // same instance, at most once every 200 ms.
                if (current.playState != AudioTrack.PLAYSTATE_PLAYING &&
                    writeTs - lastPlayRetryAt > 200L
                ) {
                    runCatching { current.play() }.onFailure {
                        SdkLog.w(TAG, "AudioTrack.play() on non-playing track failed", it)
                    }
                    lastPlayRetryAt = writeTs
                }
                val wrote = try {
                    // The offset, the length and the return value count shorts, not bytes.
                    current.write(frame, offset, FRAME_SAMPLES - offset, AudioTrack.WRITE_NON_BLOCKING)
                } catch (t: Throwable) {
                    SdkLog.e(TAG, "AudioTrack.write threw", t)
                    // A throwing write is mapped to a negative code so it takes the rebuild path
                    // below.
                    AudioTrack.ERROR_DEAD_OBJECT
                }

                if (wrote > 0) {
                    offset += wrote
                }

                // Drain watchdog — any head advance counts as progress.
                val head = runCatching { current.playbackHeadPosition }.getOrDefault(lastHead)
                if (head != lastHead) {
                    lastHead = head
                    lastMoveAt = writeTs
                }

                // Kill criteria: error, or a full buffer whose head has not
                // moved for DRAIN_STALL_MS.
                val stall = writeTs - lastMoveAt
                // Partial writes never trigger a stall rebuild; only a zero-length write past
                // DRAIN_STALL_MS does.
                if (wrote < 0 || (wrote == 0 && stall > DRAIN_STALL_MS)) {
                    SdkLog.w(TAG, if (wrote < 0) "AudioTrack.write rc=$wrote — rebuilding track"
                                  else "AudioTrack buffer full but played nothing out for $stall ms — rebuilding track")
                    releaseTrack(current)
                    track = null
                    // Samples of this frame not yet written are dropped.
                    break // out of write loop → re-pull, then open a fresh track
                }

                // On interrupt the write ends. The interrupt flag stays set, so the next nap also
                // returns false.
                if (wrote == 0 && !nap(WRITE_RETRY_SLEEP_MS)) break
            }

            // This counts samples reported by the pull, not samples played. Frames skipped while a
            // track fails to open are not included.
            totalSamples += samplesRead
            loopTickTotal++

            // Heartbeat, at most once per second.
            val loopEnd = System.currentTimeMillis()
            if (loopEnd - lastDiagTs > 1_000L) {
                val snapTrack = track
                // The value is -1 when no track is held, as right after a rebuild, or when
                // underrunCount throws.
                val underruns = snapTrack?.let {
                    runCatching { it.underrunCount }.getOrDefault(-1)
                } ?: -1
                SdkLog.d(
                    TAG,
                    "playback tick — last=$samplesRead pulled_total=$totalSamples " +
                        "loops=$loopTickTotal trackOpens=$trackOpenedTotal underruns=$underruns",
                )
                lastDiagTs = loopEnd
            }

            // Warn once when nothing has been delivered for more than 5 s.
            val dryFor = loopEnd - lastDeliveredAt
            // ringDryWarned resets on the next delivered frame, so this warning fires once per dry
            // spell.
            if (dryFor > 5_000L && !ringDryWarned) {
                SdkLog.w(TAG, "playback ring dry for $dryFor ms — core mixer may have stopped")
                ringDryWarned = true
            }
        }
        // Release the track the loop still owns.
        track?.let { releaseTrack(it) }
        SdkLog.i(TAG, "playback loop exit, pulled total=$totalSamples samples, trackOpens=$trackOpenedTotal")
    }
}
