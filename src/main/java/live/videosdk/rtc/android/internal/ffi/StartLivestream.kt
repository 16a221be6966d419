package live.videosdk.rtc.android.internal.ffi

import org.json.JSONArray

internal fun startLivestream(arr: JSONArray, configJson: String) {
  // The bridge takes strings, so the array is serialized to JSON text first.
  val s = arr.toString()
  val err = VideoSDKBridge.nativeRoomStartLivestream(s, configJson)
  VideoSDKErrorHydrator.throwIfError(err)
}
