package live.videosdk.rtc.android.internal.render

import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import videosdk.org.webrtc.RendererCommon
import videosdk.org.webrtc.SurfaceViewRenderer
import videosdk.org.webrtc.VideoSink

@RunWith(RobolectricTestRunner::class)
class WebRtcFrameSinkTest {
    private val events = mutableListOf<String>()

    @Test
    fun pooledFramesReachTheViewAndTheirBuffersReturnToThePool() {
        // As a VideoView is: a renderer initialised on the shared context, fed by a WebRtcFrameSink.
        val view = SurfaceViewRenderer(RuntimeEnvironment.getApplication())
        view.init(RendererBootstrap.eglContext, object : RendererCommon.RendererEvents {
            override fun onFirstFrameRendered() {
                events += "first"
            }

            override fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int) {
                events += "${videoWidth}x$videoHeight@$rotation"
            }
        })
        val pool = I420BufferPool()
        val sink = WebRtcFrameSink(view)

        sink.onFrameI420(pool.acquire(640, 480), 90, 1L)
        assertEquals(listOf("first", "640x480@90"), events)
        // The view still shows that frame, so its buffer is not back yet.
        assertEquals(0, pool.idleCount)

        sink.onFrameI420(pool.acquire(640, 480), 90, 2L)
        assertEquals(1, pool.idleCount)
        view.clearImage()
        assertEquals(2, pool.idleCount)
        // The next frame of that size takes a returned buffer instead of a new one.
        pool.acquire(640, 480)
        assertEquals(1, pool.idleCount)
        sink.onFrameI420(pool.acquire(480, 640), 0, 3L)
        assertEquals(listOf("first", "640x480@90", "480x640@0"), events)
    }

    @Test
    fun oddSizedNv12FrameConvertsWithAlignedChroma() {
        // 5x3 NV12: 3 U,V pairs per row over 2 rows, rows 6 bytes apart; U = 10*row+col+1, V = U+100.
        val w = 5
        val h = 3
        val y = ByteBuffer.allocateDirect(w * h)
        val uv = ByteBuffer.allocateDirect(12)
        for (row in 0 until 2) for (col in 0 until 3) {
            uv.put(row * 6 + col * 2, (10 * row + col + 1).toByte())
            uv.put(row * 6 + col * 2 + 1, (10 * row + col + 101).toByte())
        }
        val seen = mutableListOf<String>()
        WebRtcFrameSink(VideoSink { frame ->
            val i420 = frame.buffer.toI420()
            for (row in 0 until 2) for (col in 0 until 3) {
                seen += "${i420.dataU.get(row * i420.strideU + col)}/${i420.dataV.get(row * i420.strideV + col)}"
            }
            seen += "${i420.width}x${i420.height}@${frame.rotation}"
            i420.release()
        }).onFrameNv12(y, w, uv, 6, w, h, 270, 1L)

        assertEquals(listOf("1/101", "2/102", "3/103", "11/111", "12/112", "13/113", "5x3@270"), seen)
    }

    @Test
    fun paddedNv12LumaRowsAreReadAtTheirStride() {
        // 3x2 luma in rows 4 bytes apart, padded with 99; Y = 10*row+col+1.
        val y = ByteBuffer.allocateDirect(8)
        for (row in 0 until 2) for (col in 0 until 4) {
            y.put(row * 4 + col, (if (col < 3) 10 * row + col + 1 else 99).toByte())
        }
        val seen = mutableListOf<Byte>()
        WebRtcFrameSink(VideoSink { frame ->
            val i420 = frame.buffer.toI420()
            for (row in 0 until 2) for (col in 0 until 3) seen += i420.dataY.get(row * i420.strideY + col)
            i420.release()
        }).onFrameNv12(y, 4, ByteBuffer.allocateDirect(4), 4, 3, 2, 0, 1L)

        assertEquals(listOf<Byte>(1, 2, 3, 11, 12, 13), seen)
    }
}
