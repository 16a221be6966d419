package live.videosdk.rtc.android.internal.ffi

/**
 * Sends the layer to the native webcam-quality call, then passes its result to throwIfError.
 */
internal fun setWebcamQuality(layer: Int) {
  val err = VideoSDKBridge.nativeRoomSetWebcamQuality(layer)
  VideoSDKErrorHydrator.throwIfError(err)
}
