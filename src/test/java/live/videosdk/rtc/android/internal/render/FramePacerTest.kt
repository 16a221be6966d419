/*
 * Checks how FramePacer turns a supplied frame rate into a wait in milliseconds, and how a poll
 * result scales that wait.
 */
package live.videosdk.rtc.android.internal.render

import org.junit.Assert.assertEquals
import org.junit.Test

class FramePacerTest {
    @Test
    fun intervalFollowsFpsAndFallsBackTo30OutOfRange() {
        var fps: Int? = 120
        val pacer = FramePacer { fps }
        // 1000 / 120 is 8.3, reported as 8; null, 0 and 121 all give 33, the wait for 30 fps.
        assertEquals(8L, pacer.frameIntervalMs())
        for (bad in listOf(null, 0, 121)) {
            fps = bad
            assertEquals(33L, pacer.frameIntervalMs())
        }
    }

    @Test
    fun newVersionHalvesTheIntervalAndNoNewFrameQuartersIt() {
        val pacer = FramePacer { 30 }
        // With a 33 ms base, version 7 gives 16 (a half) and -2 gives 8 (a quarter), while 0 and
        // -1 give the full 33; lastVersion ends at 7.
        assertEquals(16L, pacer.afterPoll(7))
        assertEquals(8L, pacer.afterPoll(-2))
        assertEquals(33L, pacer.afterPoll(0))
        assertEquals(33L, pacer.afterPoll(-1))
        assertEquals(7L, pacer.lastVersion)
    }
}
