package live.videosdk.rtc.android.internal.render

import videosdk.org.webrtc.AudioTrack
import videosdk.org.webrtc.MediaStreamTrack

/**
 * Synthetic [AudioTrack] for a remote peer's audio. Identity is
 * `(peerId, syntheticId)`; the enable flag is only kept locally and the state is
 * always live.
 *
 * Local microphone capture is exposed by [LocalCaptureAudioTrack] instead.
 */
internal class PeerAudioTrack(
    /** The peer id whose audio this track stands for. */
    val peerId: String,
    private val syntheticId: String,
) : AudioTrack(NATIVE_SENTINEL) {
    /**
     * Volatile so a flag set on one thread is seen by readers on others.
     */
    @Volatile
    private var enabled = true

    /**
     * The id comes from the caller; this class does not check that it is unique.
     */
    override fun id(): String = syntheticId

    override fun kind(): String = "audio"

    override fun enabled(): Boolean = enabled

    override fun setEnabled(enable: Boolean): Boolean {
        // Changes only this local flag and always reports success.
        enabled = enable
        return true
    }

    /**
     * Fixed at LIVE; this track never reports ENDED.
     */
    override fun state(): MediaStreamTrack.State = MediaStreamTrack.State.LIVE

    /** No-op — per-track volume is not supported. */
    override fun setVolume(volume: Double) {
    }

    /** No-op — this synthetic handle owns no native resource. */
    override fun dispose() {
    }

    companion object {
        /** Sentinel native handle passed to the base track — `0` would mean "uninitialized." */
        private const val NATIVE_SENTINEL = 1L
    }
}
