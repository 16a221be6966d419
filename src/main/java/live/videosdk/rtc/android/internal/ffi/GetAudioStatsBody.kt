/*
 * Returns a peer's native audio stats, or "[]" when the result is null or the call throws.
 */
package live.videosdk.rtc.android.internal.ffi

import live.videosdk.rtc.android.internal.logging.SdkLog

internal suspend fun getAudioStatsBody(peerId: String): Any {
    return try {
        VideoSDKBridge.nativeParticipantGetAudioStats(peerId) ?: "[]"
    } catch (e: Throwable) {
        SdkLog.e("Client", "getAudioStats threw", e)
        "[]"
    }
}
