package live.videosdk.rtc.android

import live.videosdk.rtc.android.listeners.RealtimeStoreListener

/**
 * The key-value store shared by everyone in a [Room]. A key is observed at the engine while it
 * has at least one listener.
 */
class RealtimeStore internal constructor(private val room: Room) {
    private val observers = RealtimeStoreObservers<RealtimeStoreListener>()

    suspend fun setValue(key: String, value: String) {
        if (!RoomStateGuard.allows("setValue")) return
        room.client.realtimeStoreSet(key, value)
    }

    /** The value stored under [key], or null when there is none. */
    suspend fun getValue(key: String): String? {
        if (!RoomStateGuard.allows("getValue")) return null
        return room.client.realtimeStoreGet(key)
    }

    suspend fun observe(key: String, listener: RealtimeStoreListener) {
        if (!RoomStateGuard.allows("observe")) return
        if (observers.add(key, listener) == RealtimeStoreObservers.Added.FIRST_FOR_KEY) {
            runCatchingCancellable { room.client.realtimeStoreObserve(key) }
                .onFailure {
                    observers.remove(key, listener)
                    throw it
                }
        }
    }

    suspend fun stopObserving(key: String, listener: RealtimeStoreListener) {
        if (observers.remove(key, listener)) room.client.realtimeStoreStopObserve(key)
    }

    /** Tells [key]'s observers its new [value], set by [updatedBy]. */
    internal fun deliver(key: String, value: String?, updatedBy: Participant) {
        for (l in observers.listeners(key)) runCatching { l.onValueChanged(value.orEmpty(), updatedBy) }
    }
}
