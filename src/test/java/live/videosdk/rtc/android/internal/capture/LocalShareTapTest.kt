package live.videosdk.rtc.android.internal.capture

import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalShareTapTest {

    /** A destination padded wider than the frame gets each row at its own stride. */
    @Test
    fun pulledRowsLandAtTheDestinationStride() {
        // A 2x2 frame: Y rows 1,2 and 3,4, one UV row 5,6.
        LocalShareTap.publish(ByteBuffer.allocateDirect(4).put(byteArrayOf(1, 2, 3, 4)), 2,
            ByteBuffer.allocateDirect(2).put(byteArrayOf(5, 6)), 2, 2, 2)
        val y = ByteBuffer.allocateDirect(6)
        val uv = ByteBuffer.allocateDirect(3)
        try {
            assertEquals(1, LocalShareTap.pull(y, 3, uv, 3, 2, 2, IntArray(2)))
            assertEquals(listOf<Byte>(1, 2, 0, 3, 4), (0 until 5).map { y.get(it) })
            assertEquals(listOf<Byte>(5, 6), (0 until 2).map { uv.get(it) })
        } finally {
            LocalShareTap.clear()
        }
    }
}
