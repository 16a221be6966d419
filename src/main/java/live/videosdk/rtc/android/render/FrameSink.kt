package live.videosdk.rtc.android.render

import java.nio.ByteBuffer
import videosdk.org.webrtc.JavaI420Buffer

/**
 * Where a view's frame puller hands decoded frames (VideoView.setFrameSink). Both calls come on
 * the puller's thread.
 */
interface FrameSink {
    /** An I420 frame; ownership of [i420] passes to the sink, which must release it. */
    fun onFrameI420(i420: JavaI420Buffer, rotationDegrees: Int, timestampNs: Long)

    /**
     * An NV12 frame: a Y plane and an interleaved U,V plane at half width and height (odd sizes
     * round up). The buffers are valid only during the call; a sink that needs the pixels later
     * copies them.
     */
    fun onFrameNv12(
        y: ByteBuffer,
        yStride: Int,
        uv: ByteBuffer,
        uvStride: Int,
        width: Int,
        height: Int,
        rotationDegrees: Int,
        timestampNs: Long,
    )

    /** The sink is no longer used. */
    fun release()
}
