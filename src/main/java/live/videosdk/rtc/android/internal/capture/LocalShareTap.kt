package live.videosdk.rtc.android.internal.capture

import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicLong

import live.videosdk.rtc.android.internal.logging.SdkLog

/**
 * Double-buffered copy of the latest local screen-share frame (a Y plane plus an interleaved
 * UV plane of half height) for the local preview.
 *
 * [publish] copies each frame into the slot that isn't readable and makes it readable only
 * once the copy is complete, so [pull] never reads a half-written frame.
 */
object LocalShareTap {
    private const val TAG = "LocalShareTap"

    /** Incremented once per published frame. */
    val frameSeq = AtomicLong(0L)

    private val yBufs = arrayOfNulls<ByteBuffer>(2) // double-buffer slots
    private val uvBufs = arrayOfNulls<ByteBuffer>(2)
    @Volatile private var lastWidth = 0
    @Volatile private var lastHeight = 0
    /** Slot the last publish completed into (the stable read side); -1 = nothing published yet. */
    @Volatile private var readableSlot = -1

    /** Drop the published frame and the remembered size. */
    fun clear() {
        readableSlot = -1
        lastWidth = 0
        lastHeight = 0
    }

    /**
     * Copy a frame into the non-readable slot, (re)allocating both slots when the size changes,
     * then make that slot readable.
     */
    @Synchronized
    fun publish(srcY: ByteBuffer, srcYStride: Int, srcUv: ByteBuffer, srcUvStride: Int, width: Int, height: Int) {
        if (width <= 0 || height <= 0) return
        // Writes go to the slot pull is not reading. With nothing readable (-1), slot 0 is used.
        val slot = if (readableSlot == 0) 1 else 0
        if (lastWidth != width || lastHeight != height) {
            val ySize = width * height
            yBufs[0] = ByteBuffer.allocateDirect(ySize)
            yBufs[1] = ByteBuffer.allocateDirect(ySize)
            // The UV plane is half height at full width. For example, 1280x720 gives Y = 921600
            // and UV = 460800 bytes.
            val uvSize = ySize / 2
            uvBufs[0] = ByteBuffer.allocateDirect(uvSize)
            uvBufs[1] = ByteBuffer.allocateDirect(uvSize)
            lastWidth = width
            lastHeight = height
            // After reallocation neither slot holds a frame of the new size, so pull returns 0
            // until this copy completes.
            readableSlot = -1
            SdkLog.i(TAG, "buffers (re)allocated: ${width}x$height (double-buffered)")
        }
        val y = yBufs[slot] ?: return
        val uv = uvBufs[slot] ?: return
        (y as Buffer).clear()
        (uv as Buffer).clear()

        // Y plane: one copy when rows are packed, else row by row.
        if (srcYStride == width) {
            // Packed rows are copied from offset 0 regardless of the source position. Position and
            // limit are restored afterwards, leaving the caller's buffer unchanged.
            val limit = srcY.limit()
            val position = srcY.position()
            (srcY as Buffer).position(0).limit(width * height)
            y.put(srcY)
            (srcY as Buffer).position(position).limit(limit)
        } else {
            for (row in 0 until height) {
                // Rows start at the stride, and only width bytes per row are copied, dropping
                // padding. For example, stride 1536 with width 1280 skips 256 bytes per row.
                val start = row * srcYStride
                val limit = srcY.limit()
                val position = srcY.position()
                (srcY as Buffer).position(start).limit(start + width)
                y.put(srcY)
                (srcY as Buffer).position(position).limit(limit)
            }
        }

        // UV plane: half the rows, each `width` bytes wide.
        val uvRows = height / 2
        if (srcUvStride == width) {
            val limit = srcUv.limit()
            val position = srcUv.position()
            (srcUv as Buffer).position(0).limit(width * uvRows)
            uv.put(srcUv)
            (srcUv as Buffer).position(position).limit(limit)
        } else {
            for (row in 0 until uvRows) {
                val start = row * srcUvStride
                val limit = srcUv.limit()
                val position = srcUv.position()
                (srcUv as Buffer).position(start).limit(start + width)
                uv.put(srcUv)
                (srcUv as Buffer).position(position).limit(limit)
            }
        }

        (y as Buffer).flip()
        (uv as Buffer).flip()
        // Published only after both planes are flipped, so pull never sees a partly written slot.
        readableSlot = slot
        frameSeq.incrementAndGet()
    }

    /**
     * Copy the last complete frame into [dstY]/[dstUv] and report its size in [outDims].
     * Returns 1 on success, -1 when the destination doesn't match the frame size, and 0 when
     * no frame is available.
     */
    @Synchronized
    fun pull(
        dstY: ByteBuffer,
        dstYStride: Int,
        dstUv: ByteBuffer,
        dstUvStride: Int,
        bufW: Int,
        bufH: Int,
        outDims: IntArray,
    ): Int {
        val width = lastWidth
        val height = lastHeight
        val slot = readableSlot
        val y = if (slot >= 0) yBufs[slot] else null
        val uv = if (slot >= 0) uvBufs[slot] else null
        if (width <= 0 || height <= 0 || y == null || uv == null) return 0
        outDims[0] = width
        outDims[1] = height
        // outDims is already filled on the -1 path, so the caller learns the size needed to retry.
        if (bufW != width || bufH != height || dstYStride < width || dstUvStride < width) return -1
        (dstY as Buffer).clear()
        // Rows land their destination stride apart, so a padded destination keeps its row starts.
        for (row in 0 until height) {
            (y as Buffer).limit((row + 1) * width).position(row * width)
            (dstY as Buffer).position(row * dstYStride)
            dstY.put(y)
        }
        (dstY as Buffer).position(0)
        (dstUv as Buffer).clear()
        for (row in 0 until height / 2) {
            (uv as Buffer).limit((row + 1) * width).position(row * width)
            (dstUv as Buffer).position(row * dstUvStride)
            dstUv.put(uv)
        }
        (dstUv as Buffer).position(0)
        return 1
    }
}
