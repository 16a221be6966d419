package live.videosdk.rtc.android

/**
 * Lock-guarded map of observer lists keyed by store key.
 */
internal class RealtimeStoreObservers<L> {
    enum class Added { DUPLICATE, FIRST_FOR_KEY, ANOTHER_FOR_KEY }

    private val byKey = HashMap<String, MutableList<L>>()

    @Synchronized
    fun add(key: String, listener: L): Added {
        val list = byKey[key]
        if (list == null) {
            byKey[key] = mutableListOf(listener)
            return Added.FIRST_FOR_KEY
        }
        // Duplicates are detected by equals, so the same listener registers once per key.
        if (listener in list) return Added.DUPLICATE
        list.add(listener)
        return Added.ANOTHER_FOR_KEY
    }

    /** Removes listener; returns true when it was removed and the key is now empty. */
    @Synchronized
    fun remove(key: String, listener: L): Boolean {
        val list = byKey[key] ?: return false
        // The key is dropped with its last listener; true tells the caller the key now has none.
        return if (list.remove(listener) && list.isEmpty()) {
            byKey.remove(key)
            true
        } else {
            false
        }
    }

    /** Snapshot copy, so callers can iterate while handlers change the registry. */
    @Synchronized
    fun listeners(key: String): List<L> = byKey[key]?.toList() ?: emptyList()

    @Synchronized
    fun keys(): List<String> = byKey.keys.toList()
}
