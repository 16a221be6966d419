package live.videosdk.rtc.android.internal.ffi

/**
 * Calls the native HLS stop, then passes its error result to throwIfError.
 */
internal fun stopHls() {
  val err = VideoSDKBridge.nativeRoomStopHls()
  VideoSDKErrorHydrator.throwIfError(err)
}
