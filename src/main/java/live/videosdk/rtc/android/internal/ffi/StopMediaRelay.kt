package live.videosdk.rtc.android.internal.ffi

/**
 * Passes roomId to the native media-relay stop, then checks the returned error.
 */
internal fun stopMediaRelay(roomId: String) {
  val err = VideoSDKBridge.nativeRoomStopMediaRelay(roomId)
  VideoSDKErrorHydrator.throwIfError(err)
}
