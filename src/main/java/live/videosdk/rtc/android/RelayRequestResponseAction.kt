package live.videosdk.rtc.android

import kotlinx.coroutines.CoroutineScope

/** Body of the `suspend CoroutineScope.() -> Unit` block that sends a relay request decision. */
internal class RelayRequestResponseAction(
  private val room: Room,
  private val decision: String,
  private val peerId: String,
  private val roomId: String,
) {
  suspend operator fun CoroutineScope.invoke() {
    // The decision string is forwarded unchecked; this class never validates it.
    room.client.handleRelayRequestResponse(decision, peerId, roomId)
  }
}
