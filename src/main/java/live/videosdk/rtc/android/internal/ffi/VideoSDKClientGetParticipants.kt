/*
 * Fetches the room's participant list as a string from the native bridge, logging any thrown error
 * and returning an empty JSON array instead.
 */
package live.videosdk.rtc.android.internal.ffi

import live.videosdk.rtc.android.internal.logging.SdkLog

internal suspend fun VideoSDKClient.getParticipants(): String {
    return kotlin.runCatching {
        VideoSDKBridge.nativeRoomGetParticipants()
    }.getOrElse {
        SdkLog.e("Client", "getParticipants threw", it)
        "[]"
    }
}
