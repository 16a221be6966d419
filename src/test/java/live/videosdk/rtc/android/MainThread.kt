package live.videosdk.rtc.android

import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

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

/**
 * The device's microphone for a test: silence at the pace of a 48 kHz mono capture, as a real
 * AudioRecord delivers it, so that a capture loop doesn't spin on instant reads.
 */
internal fun usePacedMicrophone() = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
    override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
        try {
            Thread.sleep(sizeInShorts / 48L)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }
        return sizeInShorts
    }
})
