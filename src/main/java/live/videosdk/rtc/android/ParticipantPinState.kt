package live.videosdk.rtc.android

/**
 * Pin/unpin state of a single participant.
 *
 * @property cam whether the participant's camera stream is pinned.
 * @property share whether the participant's share stream is pinned.
 */
public class ParticipantPinState(
    public val cam: Boolean,
    public val share: Boolean
) {
    public override fun equals(other: Any?): Boolean {
        if (other !is ParticipantPinState) return false
        return cam == other.cam && share == other.share
    }

    /**
     * This yields 0 to 3, a distinct value for each of the four states, which keeps it consistent
     * with equals.
     */
    public override fun hashCode(): Int = (if (cam) 1 else 0) + (if (share) 2 else 0)

    public override fun toString(): String = "ParticipantPinState(cam=$cam, share=$share)"
}
