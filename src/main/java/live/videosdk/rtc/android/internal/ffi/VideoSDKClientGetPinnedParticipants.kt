/*
 * Fetches the room's pinned participants as a string from the native bridge; any thrown error is
 * logged and yields the empty JSON object "{}".
 */
package live.videosdk.rtc.android.internal.ffi

import live.videosdk.rtc.android.internal.logging.SdkLog

internal suspend fun VideoSDKClient.getPinnedParticipants(): String {
    return kotlin.runCatching {
        VideoSDKBridge.nativeRoomGetPinnedParticipants()
    }.getOrElse {
        SdkLog.e("Client", "getPinnedParticipants threw", it)
        "{}"
    }
}
