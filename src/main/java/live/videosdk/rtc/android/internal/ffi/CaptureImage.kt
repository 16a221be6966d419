package live.videosdk.rtc.android.internal.ffi

import live.videosdk.rtc.android.internal.logging.SdkLog

import org.json.JSONObject

/** `captureImage`. The bridge signals failure via its `{"error":"..."}` body strings, which
 *  callers detect. */
internal suspend fun VideoSDKClient.captureImage(
  maxWidth: Int,
  maxHeight: Int,
  peerId: String,
): String {
  // Only positive bounds are sent; e.g. (640, 0) gives {"maxWidth":640}, (0, 0) passes {}.
  val options: String =
    if (maxWidth > 0 || maxHeight > 0) {
      JSONObject().apply {
        if (maxWidth > 0) put("maxWidth", maxWidth)
        if (maxHeight > 0) put("maxHeight", maxHeight)
      }.toString()
    } else {
      "{}"
    }
  val result: String =
    try {
      // A null reply is a failure without a body, passed on as "" (callers treat blank as failed).
      VideoSDKBridge.nativeCaptureParticipantImage(peerId, options) ?: ""
    } catch (t: Throwable) {
      // A thrown failure is reshaped into the same error body the bridge returns.
      SdkLog.e("Client", "captureImage threw", t)
      "{\"error\":\"${t.message}\"}"
    }
  // Clear the native latched error only when this call failed.
  if (result.isEmpty() || result.startsWith("{\"error")) {
    try {
      VideoSDKBridge.nativeTakeLastError()
    } catch (_: Throwable) {
      // ignore
    }
  }
  return result
}
