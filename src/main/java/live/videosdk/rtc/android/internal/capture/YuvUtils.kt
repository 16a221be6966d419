package live.videosdk.rtc.android.internal.capture

import java.nio.ByteBuffer

internal object YuvUtils {

    /** Copy a Y-plane buffer into [dst] as a tight width×height layout. */
    fun copyYPlaneTight(
        src: ByteBuffer,
        rowStride: Int,
        width: Int,
        height: Int,
        dst: ByteBuffer,
    ) {
        if (rowStride == width) {
            // Rows are contiguous: bulk copy by temporarily limiting src.
            val savedLimit = src.limit()
            // Limiting src makes put copy exactly width*height bytes. src ends after the plane,
            // and the old limit is restored.
            src.limit(src.position() + width * height)
            dst.put(src)
            src.limit(savedLimit)
            return
        }
        val rowBuf = ByteArray(width)
        val startPos = src.position()
        for (row in 0 until height) {
            // Rows start rowStride apart, and the padding between them is skipped. For example,
            // width 1280 with rowStride 1344 skips 64 bytes per row.
            src.position(startPos + row * rowStride)
            src.get(rowBuf, 0, width)
            dst.put(rowBuf)
        }
    }

    /** Copy a single chroma plane into [dst] as a tight ((width+1)/2) * ((height+1)/2) layout,
     * the chroma size of an I420 buffer.
     * Input chroma plane is rowStride-byte per row, pixelStride bytes per chroma sample.
     * Common pixelStride values:
     *   1 = planar (one chroma component per buffer)
     *   2 = NV12 / NV21 (interleaved UV or VU) */
    fun copyChromaPlaneTight(
        src: ByteBuffer,
        rowStride: Int,
        pixelStride: Int,
        width: Int,
        height: Int,
        dst: ByteBuffer,
    ) {
        // Odd sizes round up, as I420 chroma rows do, so a width of 1281 gives 641 chroma columns.
        val chromaW = (width + 1) / 2
        val chromaH = (height + 1) / 2
        val rowBuf = ByteArray(maxOf(rowStride, chromaW * pixelStride))
        val tight = ByteArray(chromaW)
        val startPos = src.position()
        for (row in 0 until chromaH) {
            val rowStart = startPos + row * rowStride
            val availableOnRow = (src.limit() - rowStart).coerceAtLeast(0)
            // The last row may be shorter than rowStride, so only the needed bytes are read,
            // capped by limit. Once the plane runs out, the loop stops and dst gets fewer rows.
            val bytesForThisRow = minOf(availableOnRow, chromaW * pixelStride)
            if (bytesForThisRow <= 0) break
            src.position(rowStart)
            src.get(rowBuf, 0, bytesForThisRow)
            if (pixelStride == 1) {
                System.arraycopy(rowBuf, 0, tight, 0, chromaW)
            } else {
                // With pixelStride 2, every second byte is taken, so chromaW 640 reads 1280 bytes
                // per row.
                for (x in 0 until chromaW) tight[x] = rowBuf[x * pixelStride]
            }
            dst.put(tight)
        }
    }

    /** Interleave separate U and V planes into [dst] as tight UV pairs. */
    fun copyUVInterleaved(
        u: ByteBuffer,
        v: ByteBuffer,
        rowStride: Int,
        pixelStride: Int,
        width: Int,
        height: Int,
        dst: ByteBuffer,
    ) {
        val chromaW = width / 2
        val chromaH = height / 2
        val uBase = u.position()
        val vBase = v.position()
        val rowBufU = ByteArray(maxOf(rowStride, chromaW * pixelStride))
        val rowBufV = ByteArray(maxOf(rowStride, chromaW * pixelStride))
        val tight = ByteArray(chromaW * 2)
        for (row in 0 until chromaH) {
            val uRowStart = uBase + row * rowStride
            val vRowStart = vBase + row * rowStride
            val uAvail = (u.limit() - uRowStart).coerceAtLeast(0)
            val vAvail = (v.limit() - vRowStart).coerceAtLeast(0)
            val uBytes = minOf(uAvail, chromaW * pixelStride)
            val vBytes = minOf(vAvail, chromaW * pixelStride)
            // Output stops as soon as either plane runs out of rows.
            if (uBytes <= 0 || vBytes <= 0) break
            u.position(uRowStart); v.position(vRowStart)
            u.get(rowBufU, 0, uBytes); v.get(rowBufV, 0, vBytes)
            if (pixelStride == 1) {
                // Planar: U and V have no per-pixel interleaving in their own
                // buffers — interleave them on output.
                for (x in 0 until chromaW) {
                    tight[x * 2]     = rowBufU[x]
                    tight[x * 2 + 1] = rowBufV[x]
                }
            } else {
                for (x in 0 until chromaW) {
                    tight[x * 2]     = rowBufU[x * pixelStride]
                    tight[x * 2 + 1] = rowBufV[x * pixelStride]
                }
            }
            dst.put(tight)
        }
    }

    /** True when both buffers are direct and U holds exactly one byte more than V,
     * as with interleaved (NV12 / NV21) chroma. */
    fun isContiguousUV(u: ByteBuffer, v: ByteBuffer): Boolean {
        return u.isDirect && v.isDirect && (u.remaining() - v.remaining() == 1)
    }
}
