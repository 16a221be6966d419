/*
 * Reads transport stats for one peer from the native bridge; a thrown error is logged and yields
 * "{}", an object rather than the array other stats calls return.
 */
package live.videosdk.rtc.android.internal.ffi

import live.videosdk.rtc.android.internal.logging.SdkLog

internal suspend fun VideoSDKClient.getTransportStats(peerId: String): String {
    return kotlin.runCatching {
        VideoSDKBridge.nativeParticipantGetTransportStats(peerId)
    }.getOrElse {
        SdkLog.e("Client", "getTransportStats threw", it)
        "{}"
    }
}
