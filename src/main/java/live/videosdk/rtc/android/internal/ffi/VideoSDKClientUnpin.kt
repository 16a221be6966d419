package live.videosdk.rtc.android.internal.ffi

import live.videosdk.rtc.android.internal.logging.SdkLog

/** Calls native `nativeParticipantUnpin`; logs and returns -1 if it throws. */
internal suspend fun unpinParticipantFfi(peerId: String, kind: String): Int {
    // A throw becomes -1 here instead of propagating; native return codes pass through as-is.
    return runCatching { VideoSDKBridge.nativeParticipantUnpin(peerId, kind) }
        .onFailure { cause -> SdkLog.e("Client", "unpin threw", cause) }
        .getOrDefault(-1)
}
