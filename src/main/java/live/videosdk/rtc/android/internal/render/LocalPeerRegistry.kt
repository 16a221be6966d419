package live.videosdk.rtc.android.internal.render

/**
 * Holds the local participant's id so callers can tell whether a given peer id is
 * the local one.
 */
object LocalPeerRegistry {
    @Volatile
    private var localPeerId: String? = null

    /** Store the local participant id; null or blank clears it. */
    fun set(peerId: String?) {
        // Blank ids are stored as null, so matches returns false until a real id is set.
        localPeerId = peerId?.takeIf { it.isNotBlank() }
    }

    /** Clear the stored id. */
    fun clear() {
        localPeerId = null
    }

    /**
     * True when [peerId] is the local participant. Returns false while [localPeerId]
     * is null.
     */
    fun matches(peerId: String): Boolean {
        // Read once into a local so a concurrent clear cannot change it between the check and the
        // compare.
        val id = localPeerId ?: return false
        return id == peerId
    }
}
