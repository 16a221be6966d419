package live.videosdk.rtc.android.internal.render

import live.videosdk.rtc.android.CustomStreamTrack
import live.videosdk.rtc.android.VideoSDK
import videosdk.org.webrtc.MediaStreamTrack
import videosdk.org.webrtc.VideoSink
import videosdk.org.webrtc.VideoTrack

/**
 * The local camera's [VideoTrack], backed by a [CustomStreamTrack] rather than a
 * native WebRTC track. No frames are delivered through Java sinks, which is why
 * [addSink] is a no-op; [rendersCamera] tells whether this track is still the one
 * attached as the client's camera track.
 */
internal class LocalPreviewVideoTrack(
    /** The owning [CustomStreamTrack]; [rendersCamera] checks it is still the attached camera track. */
    val owner: CustomStreamTrack,
) : VideoTrack(NATIVE_SENTINEL) {
    /**
     * Draws from the same counter as the mic track, so numbers never repeat across the two kinds.
     */
    private val syntheticId = "local-camera-preview-${nextLocalTrackId.incrementAndGet()}"

    /**
     * Volatile so a flag set on one thread is seen by readers on others.
     */
    @Volatile
    private var enabled = true

    override fun id(): String = syntheticId

    override fun kind(): String = "video"

    override fun enabled(): Boolean = enabled

    override fun setEnabled(enable: Boolean): Boolean {
        // Changes only this local flag and never reaches the owner; always reports success.
        enabled = enable
        return true
    }

    /**
     * Reads owner.isEnded on every call, so this turns ENDED as soon as the owner ends.
     */
    override fun state(): MediaStreamTrack.State = if (owner.isEnded) MediaStreamTrack.State.ENDED else MediaStreamTrack.State.LIVE

    /** This track pushes no frames to Java sinks, so it is a no-op. */
    override fun addSink(sink: VideoSink) {
    }

    /** See [addSink]. */
    override fun removeSink(sink: VideoSink) {
    }

    /**
     * Whether the owner has not ended and the current client still has it attached as
     * the camera track.
     */
    fun rendersCamera(): Boolean =
        !owner.isEnded && VideoSDK.clientOrNull()?.isCameraTrackAttached(owner) == true

    /** Stops the owning camera track. */
    override fun dispose() {
        // Disposing this handle stops the owner itself, not just this wrapper.
        owner.stop()
    }

    private companion object {
        /** See [PeerAudioTrack]'s native sentinel. */
        const val NATIVE_SENTINEL = 1L
    }
}
