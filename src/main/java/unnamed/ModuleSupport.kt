package unnamed

import java.util.UUID
import live.videosdk.rncore.VideoSDKRoomModule
import live.videosdk.rtc.android.Participant
import live.videosdk.rtc.android.listeners.RealtimeStoreListener

/**
 * Observes one realtime-store [key] of one room for the React Native module: each change goes to
 * JS as a storeChanged event of [roomId].
 */
class RoomStoreListener(
  private val module: VideoSDKRoomModule,
  private val roomId: String,
  private val key: String,
) : RealtimeStoreListener {
  override fun onValueChanged(newValue: String, updatedBy: Participant) {
    module.emitStoreChanged(roomId, key, newValue, updatedBy)
  }
}

/** Hands each SDK log line (level, message) to the module, which sends it to JS. */
class LogForwardingCallback(private val module: VideoSDKRoomModule) : (String, String) -> Unit {
  override fun invoke(level: String, message: String) {
    module.forwardLog(level, message)
  }
}

/** The module's teardown, run on the UI thread when React Native invalidates the module. */
class InvalidateTask(private val module: VideoSDKRoomModule) : Runnable {
  override fun run() {
    module.releaseBridgeState()
  }
}

/** Ids the module hands to JS for what it keeps, such as custom tracks. */
object Formatter {
  fun newId(): String = UUID.randomUUID().toString()
}
