package live.videosdk.rtc.android

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/** Body of [Room.micCaptureLostHandler]'s `suspend CoroutineScope.() -> Unit` block. */
internal class DisableMicAction(private val room: Room) {
  suspend fun CoroutineScope.invoke() {
    // Disable failures are dropped; only cancellation is rethrown so the coroutine can still stop.
    runCatching { room.client.disableMic() }
      .onFailure { if (it is CancellationException) throw it }
  }
}
