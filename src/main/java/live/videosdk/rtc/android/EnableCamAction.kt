package live.videosdk.rtc.android

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/** Body of the `suspend CoroutineScope.() -> Unit` block [Room.handleEvent] runs on accept to enable the camera. */
internal class EnableCamAction(private val room: Room) {
  suspend operator fun CoroutineScope.invoke() {
    // Failures are swallowed, but cancellation is rethrown so the coroutine still stops.
    runCatching { room.enableCam() }
      .onFailure { if (it is CancellationException) throw it }
  }
}
