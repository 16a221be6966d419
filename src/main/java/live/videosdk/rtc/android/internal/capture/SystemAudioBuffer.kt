package live.videosdk.rtc.android.internal.capture

import java.util.ArrayDeque

object SystemAudioBuffer {
    @Volatile var enabled: Boolean = false
    private val queue: ArrayDeque<ShortArray> = ArrayDeque()
    private val lock = Any()

    /**
     * When full, the oldest frame is dropped before appending, so at most MAX_FRAMES are queued
     * and the newest audio is kept.
     */
    fun push(frame: ShortArray) {
        synchronized(lock) {
            if (queue.size >= MAX_FRAMES) {
                queue.pollFirst()
            }
            queue.addLast(frame)
        }
    }

    fun poll(): ShortArray? = synchronized(lock) { queue.pollFirst() }

    fun clear() = synchronized(lock) { queue.clear() }

    // Cap on queued frames; the oldest frame is dropped once it is reached.
    private const val MAX_FRAMES = 10
}
