/*
 * Parses the native media config string into a JSONObject, logging and returning null when the
 * native call or the parse throws.
 */
package live.videosdk.rtc.android.internal.ffi

import live.videosdk.rtc.android.internal.logging.SdkLog
import org.json.JSONObject

internal suspend fun VideoSDKClient.mediaConfig(): JSONObject? {
    return kotlin.runCatching { JSONObject(VideoSDKBridge.nativeGetMediaConfig()) }.onFailure { SdkLog.e("Client", "mediaConfig threw", it) }.getOrNull()
}
