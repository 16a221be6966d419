package live.videosdk.rtc.android

import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Turns the main looper, as the app's main thread would, until [done] holds. */
internal fun settle(what: String = "state", done: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    fail("$what not reached")
}

/** Runs [block] off the main thread while the main looper turns, as an app's call would. */
internal fun <T> onAppThreads(block: suspend () -> T): T {
    val result = CoroutineScope(Dispatchers.IO).async { runCatching { block() } }
    settle("the call's end") { result.isCompleted }
    return result.getCompleted().getOrThrow()
}
