package live.videosdk.rtc.android

import android.content.Intent
import android.os.Handler
import android.os.Looper
import live.videosdk.rtc.android.internal.logging.SdkLog
import live.videosdk.rtc.android.lib.BitrateMode
import live.videosdk.rtc.android.lib.NoiseConfig
import live.videosdk.rtc.android.lib.VideoSDKError
import live.videosdk.rtc.android.mediaDevice.FacingMode
import videosdk.org.webrtc.MediaStreamTrack

private const val TAG = "Compat.CustomStreamTrack"

/**
 * Custom video/audio track. Build with a preset [encoderConfig] or explicit
 * width/height/frame-rate/bitrate parameters, plus optional device/codec
 * configurations.
 */
class CustomStreamTrack(
    /** Preset encoder config or explicit dimension parameters. */
    val encoderConfig: String? = null,
    val multiStream: Boolean = true,
    /** Camera selection. */
    val facingMode: FacingMode = FacingMode.front,
    /** Capture/publish target height in pixels. */
    val height: Int = 0,
    /** Capture/publish target width in pixels. */
    val width: Int = 0,
    /** Target frame rate. */
    val frameRate: Int = 0,
    /** Optional explicit `cameraId`. */
    val cameraId: String? = null,
    /** Maximum simulcast layer. */
    val maxLayer: EncodingLayer? = null,
    /** Bitrate policy preset. */
    val bitrateMode: BitrateMode = BitrateMode.BALANCED,
    /** Screen-share capture intent. */
    internal val screenShareIntent: Intent? = null,
    val withAudio: Boolean = false,
    internal val bitrate: Int = 0,
    val codec: VideoCodec? = null,
    /** Preferred microphone device id for microphone tracks. */
    val microphoneId: String? = null,
    /** Audio processing configuration. */
    val noiseConfig: NoiseConfig? = null,
) {
    /**
     * Native RTC local track. Set once local capture is bound via
     * [bindLocalCapture]; null until then.
     */
    @Volatile
    var track: MediaStreamTrack? = null
        private set

    @Volatile
    internal var localKind: LocalKind = LocalKind.NONE
        private set

    private val endLock = Any()

    @Volatile
    var isEnded: Boolean = false
        private set
    private var endError: VideoSDKError? = null
    private var onEndedHandler: ((VideoSDKError?) -> Unit)? = null

    /**
     * Handler invoked on the main thread once the track ends. Setting it on an
     * already ended track invokes it right away with the end error.
     */
    var onEnded: ((VideoSDKError?) -> Unit)?
        get() = synchronized(endLock) { onEndedHandler }
        set(handler) {
            val ended: Boolean
            val error: VideoSDKError?
            synchronized(endLock) {
                // Once ended, the handler is never stored: markEnded has already fired and cleared
                // the slot, so a stored handler would never run. It is called directly below
                // instead.
                onEndedHandler = if (isEnded) null else handler
                ended = isEnded
                error = endError
            }
            // The handler is posted after leaving endLock, so caller code never runs while the
            // lock is held.
            if (ended && handler != null) {
                postToMain { handler(error) }
            }
        }

    /** Late-bind the native track + local-capture kind. */
    internal fun bindLocalCapture(kind: LocalKind, track: MediaStreamTrack) {
        // localKind is written before track. Both are volatile, so a reader that sees a non-null
        // track also sees its kind.
        this.localKind = kind
        this.track = track
    }

    /** Marks the track as ended once and notifies the current handler. */
    internal fun markEnded(error: VideoSDKError? = null) {
        // The check and set happen under endLock, so only the first call records the error and
        // takes the handler. Later calls return here and change nothing.
        val handler = synchronized(endLock) {
            if (isEnded) return
            isEnded = true
            endError = error
            val current = onEndedHandler
            // The slot is cleared so the handler fires at most once, whether through markEnded or
            // the onEnded setter.
            onEndedHandler = null
            current
        }
        SdkLog.d(TAG, "track ended (kind=$localKind, error=${error?.name})")
        if (handler != null) {
            postToMain { handler(error) }
        }
    }

    fun stop() {
        SdkLog.d(TAG, "stop() kind=$localKind ended=$isEnded")
        // With no client, the track is marked ended locally without releasing anything. A NONE
        // track ignores stop() entirely.
        val client = VideoSDK.clientOrNull()
        when (localKind) {
            LocalKind.CAMERA -> {
                if (client != null) {
                    client.releaseCameraTrack(this)
                } else {
                    markEnded()
                }
            }
            LocalKind.MICROPHONE -> {
                if (client != null) {
                    client.releaseMicTrack(this)
                } else {
                    markEnded()
                }
            }
            else -> {}
        }
    }

    private fun postToMain(block: () -> Unit) {
        // The block always runs later on the main thread, even when the caller is already on it.
        Handler(Looper.getMainLooper()).post { block() }
    }

    /** Kind of local capture bound to this track. */
    enum class LocalKind {
        NONE,
        CAMERA,
        MICROPHONE,
    }
}
