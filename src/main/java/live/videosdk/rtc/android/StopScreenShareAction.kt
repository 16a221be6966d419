/*
 * Stops the room's screen share and returns the outcome as a Result, logging any failure other
 * than two expected error codes.
 */
package live.videosdk.rtc.android

import kotlinx.coroutines.CoroutineScope
import live.videosdk.rtc.android.internal.logging.SdkLog
import live.videosdk.rtc.android.lib.VideoSDKError
import live.videosdk.rtc.android.lib.VideoSDKException

/** Body of [Room.endScreenShareExternally]'s `suspend CoroutineScope.() -> Result<Unit>` block. */
internal class StopScreenShareAction(private val room: Room) {
  /**
   * The failure is returned inside the Result instead of being thrown, and onFailure only logs it.
   */
  suspend operator fun CoroutineScope.invoke(): Result<Unit> =
    runCatching { room.stopScreenShare() }.onFailure { e ->
      val code = (e as? VideoSDKException)?.code
      // Already-in-requested-state and operation-in-progress errors are not logged; a failure that
      // isn't a VideoSDKException has a null code, so it is logged.
      if (code != VideoSDKError.ERROR_ALREADY_IN_REQUESTED_STATE.code &&
        code != VideoSDKError.ERROR_OPERATION_IN_PROGRESS.code
      ) SdkLog.e("Compat.Room", "ending a share stopped mid-enable failed", e)
    }
}
