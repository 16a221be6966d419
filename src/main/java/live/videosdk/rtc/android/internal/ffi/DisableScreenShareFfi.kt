package live.videosdk.rtc.android.internal.ffi

import live.videosdk.rtc.android.internal.capture.LocalShareTap
import live.videosdk.rtc.android.internal.logging.SdkLog
import live.videosdk.rtc.android.lib.VideoSDKError

/** Stop the screen share (core `disableScreenShare`). Unless an operation is already in progress,
 *  the capture is stopped and the local share tap cleared; a native error code is then thrown. */
internal fun VideoSDKClient.disableScreenShareFfi() {
  SdkLog.i("Client", "disableScreenShare()")
  val rc = VideoSDKBridge.nativeRoomDisableScreenShare()
  // While another operation is in progress, capture and the share tap are left as they are.
  if (rc != -VideoSDKError.ERROR_OPERATION_IN_PROGRESS.code) {
    // Stop failures are only logged; if stop throws, the field keeps its old capture.
    try {
      screenShareCapture?.stop()
      screenShareCapture = null
      LocalShareTap.clear()
    } catch (t: Throwable) {
      SdkLog.e("Client", "disableScreenShare capture stop failed", t)
    }
  }
  VideoSDKErrorHydrator.throwIfError(rc)
}
