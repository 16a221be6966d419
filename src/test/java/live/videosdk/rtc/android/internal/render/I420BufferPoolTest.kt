/*
 * Checks when released I420 buffers go back to the pool's idle list and when they are dropped.
 */
package live.videosdk.rtc.android.internal.render

import org.junit.Assert.assertEquals
import org.junit.Test

class I420BufferPoolTest {
    @Test
    fun buffersAreDroppedAfterASizeChangeBeyondMaxIdleAndAfterClose() {
        val pool = I420BufferPool(maxIdle = 1)
        val old = pool.acquire(4, 2)
        val a = pool.acquire(6, 2)
        val b = pool.acquire(6, 2)

        // old is 4x2 while the pool now hands out 6x2, so its release keeps nothing; with maxIdle
        // 1 only one of a and b is kept, and after close even c is not kept.
        old.release()
        assertEquals(0, pool.idleCount)
        a.release()
        b.release()
        assertEquals(1, pool.idleCount)

        val c = pool.acquire(6, 2)
        pool.close()
        c.release()
        assertEquals(0, pool.idleCount)
    }
}
