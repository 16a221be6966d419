package live.videosdk.rtc.android.internal.ffi

import live.videosdk.rtc.android.internal.logging.SdkLog

/**
 * Removes the peer [peerId] from the room. A native error code is
 * raised through [VideoSDKErrorHydrator.throwIfError].
 */
internal suspend fun removeParticipant(peerId: String): Unit {
    // Logged before the native call, so the attempt is recorded even if removal fails.
    SdkLog.i("Client", "removeParticipant($peerId)")
    val rc = VideoSDKBridge.nativeParticipantRemove(peerId)
    VideoSDKErrorHydrator.throwIfError(rc)
    return
}
