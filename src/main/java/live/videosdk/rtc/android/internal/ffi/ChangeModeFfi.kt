package live.videosdk.rtc.android.internal.ffi

import live.videosdk.rtc.android.internal.logging.SdkLog

/** `changeMode`. A native error code is thrown via [VideoSDKErrorHydrator]. */
internal fun changeModeFfi(mode: String) {
  // Logged before the native call, so failed mode changes still appear.
  SdkLog.i("Client", "changeMode($mode)")
  val code = VideoSDKBridge.nativeRoomChangeMode(mode)
  VideoSDKErrorHydrator.throwIfError(code)
}
