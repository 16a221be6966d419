package live.videosdk.rtc.android

import kotlinx.coroutines.CoroutineScope

/** Body of the `suspend CoroutineScope.() -> Unit` block [Room.handleEvent] runs on accept to enable the mic. */
internal class EnableMicAction(private val room: Room) {
  suspend operator fun CoroutineScope.invoke() {
    // micEnabledNow is set only when enableMic succeeds; a failure leaves it unchanged.
    if (room.client.enableMic().isSuccess) room.micEnabledNow = true
  }
}
