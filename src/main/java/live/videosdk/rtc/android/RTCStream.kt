package live.videosdk.rtc.android

import live.videosdk.rtc.android.internal.ffi.VideoSDKBridge
import live.videosdk.rtc.android.internal.ffi.VideoSDKClient
import live.videosdk.rtc.android.internal.logging.SdkLog
import live.videosdk.rtc.android.internal.render.PeerAudioTrack
import live.videosdk.rtc.android.internal.render.PeerVideoTrack
import live.videosdk.rtc.android.lib.StreamState
import live.videosdk.rtc.android.lib.VideoSDKError
import live.videosdk.rtc.android.lib.VideoSDKException

import videosdk.org.webrtc.MediaStreamTrack
import videosdk.org.webrtc.VideoTrack

private const val TAG = "Compat.RTCStream"

public class RTCStream(
    public val id: String,
    public val kind: MediaType,
    public val participantId: String = "",
    private val consumerId: String? = null,
    isLocal: Boolean = false,
) {
    /**
     * Only ever set to true after construction, through markLocal.
     */
    @Volatile
    internal var isLocal: Boolean = isLocal
        private set

    @Volatile
    internal var clientRef: VideoSDKClient? = null
    private fun client(): VideoSDKClient? = clientRef
    private fun noRoom(method: String) = VideoSDKException(
        VideoSDKError.ERROR_ACTION_PERFORMED_BEFORE_ROOM_JOINED.code,
        VideoSDKError.ERROR_ACTION_PERFORMED_BEFORE_ROOM_JOINED.name,
        "$method called before the room is joined",
    )

    private fun notConsumable(verb: String) = VideoSDKException(
        VideoSDKError.ERROR_ACTION_NOT_SUPPORTED.code,
        VideoSDKError.ERROR_ACTION_NOT_SUPPORTED.name,
        "This stream cannot be $verb; only active remote streams can be $verb.",
    )

    public fun interface OnStreamStateChangedListener {
        public fun onStreamStateChanged(state: StreamState)
    }

    private var remoteHandle: Long = 0L

    @Volatile
    private var stateListener: OnStreamStateChangedListener? = null

    private val trackLock = Any()

    /** Native track wrapper, created lazily on first access. */
    private val trackLazy: Lazy<MediaStreamTrack> = lazy(trackLock) {
        when (kind) {
            MediaType.VIDEO, MediaType.SHARE -> {
                val share = kind == MediaType.SHARE
                val handle = if (released) 0L
                else VideoSDKBridge.nativeAcquireRemoteVideoTrack(participantId, share)
                val ptr = if (handle != 0L) VideoSDKBridge.nativeRemoteVideoTrackPtr(handle) else 0L
                // A zero handle or pointer means no native track; any handle already acquired is
                // released and a PeerVideoTrack fallback is used.
                if (ptr != 0L) {
                    // remoteHandle is non-zero only on this VideoTrack path, which
                    // releaseRemoteTrack relies on.
                    remoteHandle = handle
                    SdkLog.i(
                        TAG,
                        "getTrack(sid=$id) -> native VideoTrack ptr=$ptr share=$share",
                    )
                    VideoTrack(ptr)
                } else {
                    if (handle != 0L) VideoSDKBridge.nativeReleaseRemoteVideoTrack(handle)
                    PeerVideoTrack(participantId, share, "$participantId-${kind.value}-$id")
                }
            }
            MediaType.AUDIO, MediaType.SHARE_AUDIO ->
                PeerAudioTrack(participantId, "$participantId-${kind.value}-$id")
        }
    }

    /**
     * Read inside the lazy initializer, which runs only on first access, after this property is
     * initialized.
     */
    private var released: Boolean = false

    public val track: MediaStreamTrack get() = trackLazy.value

    internal fun markLocal() {
        isLocal = true
    }

    public fun setOnStreamStateChangedListener(listener: OnStreamStateChangedListener?) {
        stateListener = listener
    }

    /** Notifies the listener; a throwing listener is logged, not propagated. */
    internal fun dispatchStateChanged(state: StreamState) {
        runCatching { stateListener?.onStreamStateChanged(state) }
            .onFailure { SdkLog.w(TAG, "onStreamStateChanged threw", it) }
    }

    /**
     * Pauses the consumer for this stream.
     * Throws if the room state blocks it, the stream has no consumer id, or no room is joined.
     */
    public suspend fun pause() {
        SdkLog.i(TAG, "pause(sid=$id, kind=$kind, cid=$consumerId)")
        // The guard's exception carries the code of what blocks the call: reconnecting or
        // not joined.
        RoomStateGuard.blockedException("pause")?.let { throw it }
        // Checks run in order: room state, then consumer id, then client, so each failure reports
        // its own error.
        val cid = consumerId
        if (cid.isNullOrBlank()) throw notConsumable("paused")
        val c = client() ?: throw noRoom("pause")
        c.streamPause(cid)
    }

    /** Resumes the consumer for this stream. Applies to an active remote stream. */
    public suspend fun resume() {
        SdkLog.i(TAG, "resume(sid=$id, kind=$kind, cid=$consumerId)")
        RoomStateGuard.blockedException("resume")?.let { throw it }
        // Same check order as pause.
        val cid = consumerId
        if (cid.isNullOrBlank()) throw notConsumable("resumed")
        val c = client() ?: throw noRoom("resume")
        c.streamResume(cid)
    }

    /** Releases any still-held native track, guarded by the same lock as the first [track] access. */
    internal fun releaseRemoteTrack() {
        synchronized(trackLock) {
            // Set even when nothing is held, so a later first access does not acquire a native
            // track.
            released = true
            val handle = remoteHandle
            if (handle == 0L) return
            remoteHandle = 0L
            // remoteHandle is non-zero, so the lazy value already exists and is a VideoTrack; it
            // is disposed before the handle is released.
            runCatching { trackLazy.value.dispose() }
                .onFailure { SdkLog.w(TAG, "dispose(sid=$id) threw", it) }
            VideoSDKBridge.nativeReleaseRemoteVideoTrack(handle)
        }
    }
}
