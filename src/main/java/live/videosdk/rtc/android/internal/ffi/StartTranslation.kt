package live.videosdk.rtc.android.internal.ffi

/**
 * Passes the config JSON to native translation start, then checks the returned error.
 */
internal fun startTranslation(configJson: String) {
  val err = VideoSDKBridge.nativeRoomStartTranslation(configJson)
  VideoSDKErrorHydrator.throwIfError(err)
}
