package live.videosdk.rtc.android.internal.capture

import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Test
import videosdk.org.webrtc.JavaI420Buffer

class YuvUtilsTest {
    @Test
    fun oddSizedInterleavedChromaLandsOnI420Rows() {
        // A 5x3 camera image's U plane as Camera2 gives it for NV12: 3 samples a row, 2 bytes
        // apart, rows 6 bytes apart, the buffer ending at the last sample.
        val u = ByteBuffer.allocateDirect(11)
        for (row in 0 until 2) for (col in 0 until 3) u.put(row * 6 + col * 2, (10 * row + col + 1).toByte())
        val i420 = JavaI420Buffer.allocate(5, 3)

        YuvUtils.copyChromaPlaneTight(u, 6, 2, 5, 3, i420.dataU)

        val dst = i420.dataU
        val rows = (0 until 2).map { row -> (0 until 3).map { dst.get(row * i420.strideU + it).toInt() } }
        assertEquals(listOf(listOf(1, 2, 3), listOf(11, 12, 13)), rows)
    }
}
