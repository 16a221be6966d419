package live.videosdk.rncore

import kotlinx.coroutines.CoroutineScope
import live.videosdk.rtc.android.Room

/**
 * Leaves the given room; any failure during the leave is swallowed so
 * teardown never fails the caller.
 */
internal class InvalidateAction(private val room: Room) {
    suspend operator fun CoroutineScope.invoke() {
        // runCatching catches any Throwable and the Result is dropped, so nothing propagates.
        runCatching { room.leave() }
    }
}
