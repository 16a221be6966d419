package live.videosdk.rtc.android.internal.render

import java.nio.ByteBuffer
import live.videosdk.rtc.android.render.FrameSink
import videosdk.org.webrtc.JavaI420Buffer
import videosdk.org.webrtc.VideoFrame
import videosdk.org.webrtc.VideoSink

/**
 * [FrameSink] adapter that pushes frames into a WebRTC [VideoSink]:
 *
 *  - [onFrameI420] wraps the given buffer in a [VideoFrame].
 *  - [onFrameNv12] copies the NV12 frame into a newly allocated I420 buffer,
 *    de-interleaving the UV plane, and wraps that in a [VideoFrame].
 *
 * Each frame is released once after the sink has been called. [release] is a no-op.
 */
internal class WebRtcFrameSink(
    private val sink: VideoSink,
) : FrameSink {
    /**
     * Copy an NV12 frame into a freshly allocated I420 buffer and wrap it in a
     * [VideoFrame]. Returns null for a non-positive size.
     */
    private fun nv12ToVideoFrame(
        y: ByteBuffer,
        yStride: Int,
        uv: ByteBuffer,
        uvStride: Int,
        w: Int,
        h: Int,
        rotation: Int,
        ts: Long,
    ): VideoFrame? {
        // A zero or negative size yields no frame, and the caller then skips the sink.
        if (w <= 0 || h <= 0) return null

        // A new buffer for every frame; frame.release() in the caller frees it after the sink
        // returns.
        val dst = JavaI420Buffer.allocate(w, h)
        val dstY = dst.dataY
        val dstU = dst.dataU
        val dstV = dst.dataV
        val dstYStride = dst.strideY
        val dstUStride = dst.strideU
        val dstVStride = dst.strideV

        // Copy Y; the destination plane may be wider than w.
        if (dstYStride == w && yStride == w) {
            // Bulk path: when the rows are contiguous, one put copies w × h bytes. This moves y's
            // position and limit.
            y.position(0).limit(w * h)
            dstY.clear()
            dstY.put(y)
        } else {
            // Row-by-row, respecting both strides.
            for (row in 0 until h) {
                // Source rows start yStride bytes apart: row 2 of a 640-wide frame padded to 704
                // starts at byte 1408.
                val srcRowOff = row * yStride
                val prevLimit = y.limit()
                val prevPos = y.position()
                y.position(srcRowOff).limit(srcRowOff + w)
                dstY.position(row * dstYStride)
                dstY.put(y)
                // The limit must be restored, because the next row's position lies past this row's
                // limit and position() beyond the limit throws.
                y.position(prevPos).limit(prevLimit)
            }
        }
        // Rewound so the consumer reads the plane from its start.
        dstY.position(0)

        // De-interleave UV into separate U and V planes. Odd sizes round up, as the I420 chroma
        // planes do, so the last column and row keep their colour.
        val uvRows = (h + 1) / 2
        val uvCols = (w + 1) / 2
        dstU.clear()
        dstV.clear()
        for (row in 0 until uvRows) {
            // Each source UV row starts uvStride bytes after the last and holds (w + 1) / 2
            // interleaved U,V pairs.
            val srcUvRowOff = row * uvStride
            val dstURowOff = row * dstUStride
            val dstVRowOff = row * dstVStride
            // NV12 layout: U0,V0,U1,V1,...
            for (col in 0 until uvCols) {
                val uvIdx = srcUvRowOff + col * 2
                val u = uv.get(uvIdx)
                val v = uv.get(uvIdx + 1)
                // Absolute puts leave dstU and dstV at position 0 after clear().
                dstU.put(dstURowOff + col, u)
                dstV.put(dstVRowOff + col, v)
            }
        }
        dstU.position(0)
        dstV.position(0)

        return VideoFrame(dst, rotation, ts)
    }

    override fun onFrameI420(
        i420: JavaI420Buffer,
        rotationDegrees: Int,
        timestampNs: Long,
    ) {
        // The frame is released in finally even if the sink throws; a sink that keeps the frame
        // must retain it first.
        val frame = VideoFrame(i420, rotationDegrees, timestampNs)
        try {
            sink.onFrame(frame)
        } finally {
            frame.release()
        }
    }

    override fun onFrameNv12(
        y: ByteBuffer,
        yStride: Int,
        uv: ByteBuffer,
        uvStride: Int,
        width: Int,
        height: Int,
        rotationDegrees: Int,
        timestampNs: Long,
    ) {
        // Returns with no sink call when the size is zero or negative.
        val frame = nv12ToVideoFrame(y, yStride, uv, uvStride, width, height, rotationDegrees, timestampNs) ?: return
        try {
            sink.onFrame(frame)
        } finally {
            frame.release()
        }
    }

    /** No-op. */
    override fun release() = Unit

    private companion object {
        private const val TAG = "WebRtcFrameSink"
    }
}
