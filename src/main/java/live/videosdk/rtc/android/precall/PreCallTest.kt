/*
 * Handle for a running precall test with two one-way flags: settled marks the end, and stopping
 * lets a stop request be sent at most once.
 */
package live.videosdk.rtc.android.precall

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Active precall test.
 */
class PreCallTest internal constructor() {
    private val settled = AtomicBoolean(false)
    private val stopping = AtomicBoolean(false)

    val isSettled: Boolean
        get() = settled.get()

    /**
     * Only the first caller gets true, even across threads.
     */
    fun settle(): Boolean = settled.compareAndSet(false, true)

    /**
     * Stops this precall test.
     */
    fun stop() {
        // Does nothing once settled or after an earlier stop; otherwise it asks the runner to stop
        // this test.
        if (!settled.get() && stopping.compareAndSet(false, true)) {
            PreCallTestRunner.stopUntilSettled(this)
        }
    }
}
