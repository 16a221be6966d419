package live.videosdk.rtc.android

import kotlinx.coroutines.CoroutineScope

/**
 * Body of [Room.launchAction]'s launched `suspend CoroutineScope.() -> Unit` block.
 * Skips [block] when [RoomStateGuard.reportIfAborted] returns true.
 */
internal class LaunchActionRunner(
  private val block: suspend CoroutineScope.() -> Unit,
) {
  suspend operator fun CoroutineScope.invoke() {
    // Checked when the coroutine starts running; an aborted room skips block entirely.
    if (RoomStateGuard.reportIfAborted()) return
    block()
  }
}
