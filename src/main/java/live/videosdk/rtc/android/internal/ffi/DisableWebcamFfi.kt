package live.videosdk.rtc.android.internal.ffi

import live.videosdk.rtc.android.internal.logging.SdkLog
import live.videosdk.rtc.android.lib.VideoSDKError

/** Disable the webcam (core `disableWebcam()`, then stop capture). Unless an operation is already
 *  in progress, the core rc steers the ownership close; a native error code is then thrown. A
 *  camera whose owner track is missing or ended is released too. */
internal fun VideoSDKClient.disableWebcamFfi() {
  SdkLog.i("Client", "disableWebcam()")
  val rc = VideoSDKBridge.nativeRoomDisableWebcam()
  if (rc != -VideoSDKError.ERROR_OPERATION_IN_PROGRESS.code) {
    // The lock makes the ownership check and close happen as one step.
    synchronized(cameraLock) {
      // Release on success, when published, or when the owner is null or ended.
      if (rc == 0 || cameraOwnership.isPublished() || cameraOwnership.owner()?.isEnded != false) {
        cameraCapture?.stop()
        cameraOwnership.closed()
      }
    }
  }
  VideoSDKErrorHydrator.throwIfError(rc)
}
