package live.videosdk.rtc.android.internal.ffi

import org.json.JSONArray

/**
 * Serializes the JSONArray with toString for the native livestream call, then hands its result to
 * throwIfError.
 */
internal fun startLivestream(arr: JSONArray, configJson: String) {
  val err = VideoSDKBridge.nativeRoomStartLivestream(arr.toString(), configJson)
  VideoSDKErrorHydrator.throwIfError(err)
}
