package live.videosdk.rtc.android.internal.capture

/**
 * Capture-ownership bookkeeping for a publisher's camera: which track owns the capture, whether
 * it is published, which other tracks share it, and which releases were deferred.
 *
 * **Tracks are a generic type [T]**, but this class never calls anything on them: "ending" a
 * track is delegated to the injected [endTrack] callback, and liveness to [isEnded].
 *
 * Every public method is [Synchronized] on the instance.
 */
internal class CaptureOwnership<T>(
    private val isEnded: (T) -> Boolean = { false },
    private val endTrack: (T) -> Unit,
) {
    /**
     * Owner and published flag captured by [snapshot], restored by [revertPublish].
     */
    class Snapshot<T> internal constructor(internal val owner: T?, internal val published: Boolean)

    /** [owner] is the track holding the capture; [published] is whether it is published. */
    private var owner: T? = null
    private var published = false

    /** Tracks sharing the capture besides [owner]. */
    private val sharers: MutableSet<T> = java.util.Collections.newSetFromMap(java.util.IdentityHashMap())

    /** Tracks whose [release] was deferred while published; [closed] ends those still sharing. */
    private val stopRequested: MutableSet<T> = java.util.Collections.newSetFromMap(java.util.IdentityHashMap())

    /** Live (un-ended) [owner], or null if it has been ended ([isEnded]). */
    private fun liveOwner(): T? = owner?.takeIf { !isEnded(it) }

    /**
     * Ends the owner and every sharer whose release was deferred, then clears all state.
     */
    @Synchronized
    fun closed() {
        // The owner is ended even if its release was never requested. A deferred release by the
        // owner itself is handled here, not in the sharer pass below.
        owner?.let { endTrack(it) }
        owner = null
        published = false
        // Only sharers whose release was deferred are ended. The other sharers are dropped from
        // the set but left running.
        sharers.filter { stopRequested.contains(it) }.forEach { endTrack(it) }
        sharers.clear()
        stopRequested.clear()
    }

    /** Whether [track] is the owner or a sharer. */
    @Synchronized
    fun isAttached(track: T) = owner === track || track in sharers

    /** True once a track has been published. */
    @Synchronized
    fun isPublished() = published

    /** Mark the capture as published. */
    @Synchronized
    fun markPublished() {
        published = true
    }

    /** The current owner, or null. */
    @Synchronized
    fun owner(): T? = owner

    /** Capture the owner and published flag so a failed publish can be undone with [revertPublish]. */
    @Synchronized
    fun snapshot(): Snapshot<T> = Snapshot(owner, published)

    /**
     * Undo a failed publish of [track]: if [track] is still the owner, restore the owner and the
     * published flag from [before]. A prior owner that has since ended is dropped; a live one is
     * removed from [sharers] again.
     */
    @Synchronized
    fun revertPublish(track: T?, before: Snapshot<T>) {
        if (owner !== track) return
        // A prior owner that ended after the snapshot is not restored, so owner becomes null
        // rather than pointing at a dead track.
        val priorOwner = before.owner?.takeIf { !isEnded(it) }
        // A reused publish moved the prior owner into sharers. Take it back out so it is not both
        // owner and sharer.
        priorOwner?.let { sharers.remove(it) }
        owner = priorOwner
        published = before.published
    }

    /**
     * Note [track] as a sharer. No-op for the current owner.
     */
    @Synchronized
    fun share(track: T) {
        // sharers is an identity set, so two distinct tracks that compare equal are both kept,
        // matching the === checks used everywhere here.
        if (owner !== track) sharers.add(track)
    }

    /**
     * Make [track] the owner while nothing is published. A different previous owner is ended and
     * returned; otherwise null is returned.
     *
     * @throws IllegalStateException while the capture is published.
     */
    @Synchronized
    fun preview(track: T): T? {
        check(!published) { "preview() while the device is published" }
        // Previewing the current owner again ends nothing and returns null.
        val prev = owner?.takeIf { it !== track }
        if (prev != null) endTrack(prev)
        owner = track
        return prev
    }

    /**
     * Make [track] the published owner. A different previous owner becomes a sharer when
     * [reused], otherwise its track is ended. A null [track] with [reused] is ignored while
     * already published.
     */
    @Synchronized
    fun publish(track: T?, reused: Boolean) {
        // A null track with reused while already published keeps the current owner instead of
        // clearing it.
        if (track == null && reused && published) return
        val prev = owner
        if (prev != null && prev !== track) {
            if (reused) sharers.add(prev) else endTrack(prev)
        }
        // The new owner may have been a sharer. Removing it keeps owner and sharers disjoint.
        track?.let { sharers.remove(it) }
        owner = track
        published = true
    }

    /**
     * Release [track]. Releasing the published owner is deferred until [closed]; any other
     * release ends the track at once. Returns true when the capture is left unpublished without a
     * live owner, so the caller must tear the device down.
     */
    @Synchronized
    fun release(track: T): Boolean {
        if (owner === track) {
            if (published) {
                // The track stays owner and published stays true. Only closed ends it.
                stopRequested.add(track)
                return false
            }
            endTrack(track)
            owner = null
            sharers.clear()
            return true
        }
        sharers.remove(track)
        endTrack(track)
        // True only when unpublished and the owner is null or ended. The remaining sharers are
        // dropped without being ended.
        if (!published && liveOwner() == null) {
            owner = null
            sharers.clear()
            return true
        }
        return false
    }
}
