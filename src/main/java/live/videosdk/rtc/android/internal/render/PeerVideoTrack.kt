package live.videosdk.rtc.android.internal.render

import videosdk.org.webrtc.MediaStreamTrack
import videosdk.org.webrtc.VideoSink
import videosdk.org.webrtc.VideoTrack

/**
 * Synthetic [VideoTrack] for a remote peer's camera or screen share. The identity
 * is `(peerId, isShare, syntheticId)`.
 *
 * There is no Java-side frame pipeline to feed [addSink], so [addSink] /
 * [removeSink] are no-ops.
 */
internal class PeerVideoTrack(
    /** The peer id this track stands for. */
    val peerId: String,
    /** Whether this is the screen-share track rather than the camera track. */
    val isShare: Boolean,
    private val syntheticId: String,
) : VideoTrack(NATIVE_SENTINEL) {
    /**
     * Volatile so a flag set on one thread is seen by readers on others.
     */
    @Volatile
    private var enabled = true

    /**
     * The id comes from the caller; this class does not check that it is unique.
     */
    override fun id(): String = syntheticId

    override fun kind(): String = "video"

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

    /** See class docs. No-op. */
    override fun addSink(sink: VideoSink) {
    }

    /** See class docs. No-op. */
    override fun removeSink(sink: VideoSink) {
    }

    /** No-op — this synthetic handle owns no native resource. */
    override fun dispose() {
    }

    companion object {
        /** Sentinel native handle passed to the base track — `0` would mean "uninitialized." */
        private const val NATIVE_SENTINEL = 1L
    }
}
