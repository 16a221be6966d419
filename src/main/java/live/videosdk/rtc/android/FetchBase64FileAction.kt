/*
 * Fetches a file as a base64 string through the native bridge, using the given url and token.
 */
package live.videosdk.rtc.android

import kotlinx.coroutines.CoroutineScope
import live.videosdk.rtc.android.internal.ffi.VideoSDKBridge
import live.videosdk.rtc.android.internal.ffi.VideoSDKErrorHydrator

/** Body of [Room.fetchBase64File]'s `suspend CoroutineScope.() -> String` block. */
internal class FetchBase64FileAction(private val url: String, private val token: String) {
  /**
   * Any exception from the native call becomes null, and a null or empty result calls the error
   * hydrator with code -1 before the non-null assertion.
   */
  suspend operator fun CoroutineScope.invoke(): String =
    runCatching { VideoSDKBridge.nativeFetchBase64File(url, token) }
      .getOrNull()
      .also { if (it.isNullOrEmpty()) VideoSDKErrorHydrator.throwIfError(-1) }!!
}
