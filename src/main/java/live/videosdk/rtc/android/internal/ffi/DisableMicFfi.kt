package live.videosdk.rtc.android.internal.ffi

import live.videosdk.rtc.android.internal.logging.SdkLog
import live.videosdk.rtc.android.lib.VideoSDKError

/** Disable the mic (core `disableMic()`, then stop capture). Unless an operation is already in
 *  progress, the core rc steers the ownership close; a native error code is then thrown. A mic
 *  whose owner track is missing or ended is released too. */
internal fun VideoSDKClient.disableMicFfi() {
  SdkLog.i("Client", "disableMic()")
  val rc = VideoSDKBridge.nativeRoomDisableMic()
  // The rc is a negated VideoSDKError code; in-progress leaves capture and ownership untouched.
  if (rc != -VideoSDKError.ERROR_OPERATION_IN_PROGRESS.code) {
    synchronized(micLock) {
      // Release on success, when published, or when the owner track is null or ended.
      if (rc == 0 || micOwnership.isPublished() || micOwnership.owner()?.isEnded != false) {
        micCapture?.stop()
        micOwnership.closed()
      }
    }
  }
  VideoSDKErrorHydrator.throwIfError(rc)
}
