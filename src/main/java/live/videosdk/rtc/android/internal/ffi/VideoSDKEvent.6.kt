package live.videosdk.rtc.android.internal.ffi

// This file shows part 6 of 10 of the VideoSDKEvent interface, which holds its nested event data classes
// for presenter, pub/sub and quality-limitation events. The members used here that other parts declare:
// val rawJson: String
// val rawName: String
internal sealed interface VideoSDKEvent {

    // ── Data / Pub-sub ──────────────────────────────────────────────
    data class PubsubMessage(
        val topic: String,
        val message: String,
        val senderId: String,
        val senderName: String,
        val timestamp: Long,
        val subscriptionId: String,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    /**
     * This carries only a count of dropped messages for the topic, not the messages themselves.
     */
    data class PubSubMessageDrop(
        val topic: String,
        val droppedCount: Int,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    /**
     * Old messages may arrive over several events that share a subscriptionId, so a consumer
     * should keep collecting until isLast is true. The messages stay as encoded JSON here.
     */
    data class PubSubOldMessages(
        val topic: String,
        /** JSON-encoded pub-sub messages. */
        val messagesJson: String,
        val subscriptionId: String,
        /** True when this is the last batch. */
        val isLast: Boolean,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    /**
     * Unlike PubSubOldMessages, this has no subscriptionId or isLast flag, so a batch cannot be
     * tied to one subscription or checked for completeness from this event alone.
     */
    data class PubSubBatch(
        val topic: String,
        val messagesJson: String,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    // ── Presenter ──────────────────────────────────────────────────
    data class PresenterChanged(
        val participantId: String,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    // ── Quality limitation ────────────────────────────────────────
    data class QualityLimitation(
        val typeStr: String,
        val stateStr: String,
        val timestamp: Long,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

}
