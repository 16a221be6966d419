/*
 * Returns the native room attributes; if the bridge call throws, it logs the error and returns
 * "{}".
 */
package live.videosdk.rtc.android.internal.ffi

import live.videosdk.rtc.android.internal.logging.SdkLog

internal suspend fun getAttributesBody(): Any {
    return try {
        VideoSDKBridge.nativeRoomGetAttributes()
    } catch (e: Throwable) {
        SdkLog.e("Client", "getAttributes threw", e)
        "{}"
    }
}
