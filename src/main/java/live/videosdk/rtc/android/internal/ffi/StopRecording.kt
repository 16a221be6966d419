package live.videosdk.rtc.android.internal.ffi

/**
 * Calls the native recording stop, then passes its error result to throwIfError.
 */
internal fun stopRecording() {
  val err = VideoSDKBridge.nativeRoomStopRecording()
  VideoSDKErrorHydrator.throwIfError(err)
}
