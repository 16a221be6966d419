package live.videosdk.rtc.android.internal.ffi

/**
 * Calls native whiteboard start with a null argument, then checks the returned error.
 */
internal fun startWhiteboard() {
  val err = VideoSDKBridge.nativeRoomStartWhiteboard(null)
  VideoSDKErrorHydrator.throwIfError(err)
}
