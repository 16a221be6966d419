package live.videosdk.rtc.android.internal.ffi

/**
 * Passes the config JSON to native transcription start, then checks the returned error.
 */
internal fun startTranscription(configJson: String) {
  val err = VideoSDKBridge.nativeRoomStartTranscription(configJson)
  VideoSDKErrorHydrator.throwIfError(err)
}
