/*
 * Checks that FrameGate reports a sequence number as new until it is marked, and that another
 * number is still new afterwards.
 */
package live.videosdk.rtc.android.internal.render

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FrameGateTest {
    @Test
    fun onlyASeqOtherThanTheLastMarkedIsNew() {
        val gate = FrameGate()
        assertTrue(gate.isNew(0))
        gate.mark(0)
        assertFalse(gate.isNew(0))
        assertTrue(gate.isNew(1))
    }
}
