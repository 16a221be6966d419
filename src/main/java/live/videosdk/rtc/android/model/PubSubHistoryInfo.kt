package live.videosdk.rtc.android.model

/**
 * Per-page metadata for the pubsub message history delivered via
 * [live.videosdk.rtc.android.listeners.PubSubMessageListener.onOldMessagesReceived].
 */
class PubSubHistoryInfo(
    /** True when this is the final page of the replay. */
    val isLast: Boolean
)
