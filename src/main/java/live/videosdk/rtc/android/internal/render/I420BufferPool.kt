package live.videosdk.rtc.android.internal.render

import java.nio.ByteBuffer
import videosdk.org.webrtc.JavaI420Buffer

/**
 * A pool of reusable backing buffers for I420 [JavaI420Buffer]s of one frame size.
 *
 * Lifecycle: [acquire] maps a buffer's Y/U/V planes onto one direct backing buffer
 * (allocating a fresh one on a pool miss) and returns a [JavaI420Buffer] whose release
 * callback returns the backing buffer to the idle list for reuse. It is recycled only if
 * its dimensions still match the pool's current size, the pool is not [close]d and fewer
 * than [maxIdle] buffers are idle; otherwise it is dropped.
 *
 * Thread-safety: all [idle] access is guarded by [lock].
 */
internal class I420BufferPool(private val maxIdle: Int = 3) {

    private val lock = Any()
    private val idle = ArrayDeque<ByteBuffer>()
    private var width = 0
    private var height = 0
    private var closed = false

    /**
     * Pop a pooled backing buffer (or allocate a fresh one) sized for [width] × [height] and
     * return a [JavaI420Buffer] over it whose release callback recycles it back into this pool.
     */
    fun acquire(width: Int, height: Int): JavaI420Buffer {
        // Rounds up so odd sizes keep the last chroma column and row: width 641 gives stride 321.
        val chromaStride = (width + 1) / 2
        val chromaHeight = (height + 1) / 2
        val strideU = chromaStride
        val strideV = chromaStride
        // For 640 × 480: Y is 307200 bytes, U and V are 320 × 240 = 76800 each, 460800 bytes in
        // total.
        val yLen = width * height
        val uLen = chromaStride * chromaHeight
        val vLen = chromaStride * chromaHeight

        val backing: ByteBuffer = synchronized(lock) {
            // The pool holds buffers of one size at a time; a new size resets it.
            if (width != this.width || height != this.height) {
                // Frame size changed: drop the old-size idle buffers.
                idle.clear()
                this.width = width
                this.height = height
            }
            // Only the pop happens under the lock; a miss allocates after the lock is released.
            idle.removeLastOrNull()
        } ?: ByteBuffer.allocateDirect(yLen + uLen + vLen) // pool miss

        // The three planes lie back to back in one backing buffer: Y, then U, then V.
        val yPlane = plane(backing, 0, yLen)
        val uPlane = plane(backing, yLen, uLen)
        val vPlane = plane(backing, yLen + uLen, vLen)
        // The release callback captures this call's width and height, so a buffer released after a
        // size change is dropped.
        return JavaI420Buffer.wrap(
            width,
            height,
            yPlane,
            width,
            uPlane,
            strideU,
            vPlane,
            strideV,
        ) { recycle(backing, width, height) }
    }

    /** A slice of [backing] covering [size] bytes from [offset]. */
    private fun plane(backing: ByteBuffer, offset: Int, size: Int): ByteBuffer {
        // duplicate() gives an independent position and limit, so slicing never moves the backing
        // buffer's own window.
        val p = backing.duplicate()
        p.position(offset)
        p.limit(offset + size)
        return p.slice()
    }

    /** Return [backing] to the idle list if it still matches [width] × [height] and the pool is open and under [maxIdle]; otherwise drop it. */
    private fun recycle(backing: ByteBuffer, width: Int, height: Int) {
        synchronized(lock) {
            // The closed check stops buffers released after close from refilling the list.
            if (!closed && width == this.width && height == this.height && idle.size < maxIdle) {
                idle.addLast(backing)
            }
        }
    }

    /** Drop all idle buffers and ignore future recycles. */
    fun close() = synchronized(lock) {
        closed = true
        idle.clear()
    }

    val idleCount: Int get() = synchronized(lock) { idle.size }
}
