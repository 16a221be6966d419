package live.videosdk.rtc.android

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/** Body of the `suspend CoroutineScope.() -> Unit` block [Room.join] hands the client as onMicCaptureLost. */
internal class DisableMicAction(private val room: Room) {
  suspend fun CoroutineScope.invoke() {
    // Disable failures are dropped; only cancellation is rethrown so the coroutine can still stop.
    runCatching { room.client.disableMic() }
      .onFailure { if (it is CancellationException) throw it }
  }
}
