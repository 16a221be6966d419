/*
 * Reads video stats for one peer from the native bridge; a null result or a thrown error both
 * yield "[]", and only throws are logged.
 */
package live.videosdk.rtc.android.internal.ffi

import live.videosdk.rtc.android.internal.logging.SdkLog

internal suspend fun VideoSDKClient.getVideoStats(peerId: String): String {
    return kotlin.runCatching {
        VideoSDKBridge.nativeParticipantGetVideoStats(peerId) ?: "[]"
    }.getOrElse {
        SdkLog.e("Client", "getVideoStats threw", it)
        "[]"
    }
}
