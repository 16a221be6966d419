package live.videosdk.rtc.android.internal.ffi

/**
 * Passes both JSON strings to the native HLS start, then checks the returned error.
 */
internal fun startHls(configJson: String, transcriptionJson: String) {
  val err = VideoSDKBridge.nativeRoomStartHls(configJson, transcriptionJson)
  VideoSDKErrorHydrator.throwIfError(err)
}
