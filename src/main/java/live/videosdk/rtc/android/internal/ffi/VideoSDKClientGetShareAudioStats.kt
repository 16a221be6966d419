/*
 * Reads share audio stats for one peer from the native bridge; a null result and a thrown error
 * both come back as "[]", but only the throw is logged.
 */
package live.videosdk.rtc.android.internal.ffi

import live.videosdk.rtc.android.internal.logging.SdkLog

internal suspend fun VideoSDKClient.getShareAudioStats(peerId: String): String {
    return kotlin.runCatching {
        VideoSDKBridge.nativeParticipantGetShareAudioStats(peerId) ?: "[]"
    }.getOrElse {
        SdkLog.e("Client", "getShareAudioStats threw", it)
        "[]"
    }
}
