package live.videosdk.rtc.android.internal.render

import live.videosdk.rtc.android.CustomStreamTrack
import videosdk.org.webrtc.AudioTrack
import videosdk.org.webrtc.MediaStreamTrack

/**
 * The local microphone's [AudioTrack], backed by a [CustomStreamTrack] rather than a
 * native WebRTC track. Enable state is kept locally, the state follows the owner, and
 * [dispose] stops the owner.
 */
internal class LocalCaptureAudioTrack(
    /** The owning [CustomStreamTrack]; [dispose] stops it. */
    val owner: CustomStreamTrack,
) : AudioTrack(NATIVE_SENTINEL) {
    /**
     * Unique per instance; the number is shared with preview tracks, so the first local track of
     * either kind gets 1.
     */
    private val syntheticId = "local-mic-${nextLocalTrackId.incrementAndGet()}"

    /**
     * Volatile so a flag set on one thread is seen by readers on others.
     */
    @Volatile
    private var enabled = true

    override fun id(): String = syntheticId

    override fun kind(): String = "audio"

    override fun enabled(): Boolean = enabled

    override fun setEnabled(enable: Boolean): Boolean {
        // Changes only this local flag and always reports success.
        enabled = enable
        return true
    }

    /**
     * Reads owner.isEnded on every call, so this turns ENDED as soon as the owner ends.
     */
    override fun state(): MediaStreamTrack.State =
        if (owner.isEnded) MediaStreamTrack.State.ENDED else MediaStreamTrack.State.LIVE

    /** Volume is not modelled for local capture. */
    override fun setVolume(volume: Double) {
    }

    /** Stops the owning capture track. */
    override fun dispose() {
        // Disposing this handle stops the owner itself, not just this wrapper.
        owner.stop()
    }

    private companion object {
        /** See [PeerAudioTrack]'s native sentinel. */
        const val NATIVE_SENTINEL = 1L
    }
}
