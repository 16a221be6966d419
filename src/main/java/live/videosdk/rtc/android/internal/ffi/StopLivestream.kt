package live.videosdk.rtc.android.internal.ffi

/**
 * Calls the native livestream stop, then passes its error result to throwIfError.
 */
internal fun stopLivestream() {
  val err = VideoSDKBridge.nativeRoomStopLivestream()
  VideoSDKErrorHydrator.throwIfError(err)
}
