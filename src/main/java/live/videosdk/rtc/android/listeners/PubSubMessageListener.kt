package live.videosdk.rtc.android.listeners

import live.videosdk.rtc.android.lib.PubSubMessage
import live.videosdk.rtc.android.model.PubSubHistoryInfo
import live.videosdk.rtc.android.model.PubSubMessageDropInfo

/**
 * Every method has an empty default, so implementers override only the callbacks they use. None is
 * abstract, and a lambda cannot stand in for this interface.
 */
interface PubSubMessageListener {
    fun onMessageReceived(message: PubSubMessage) {}

    /**
     * Callback function which will be called when multiple pubsub messages are received at once.
     * Similar to messageReceived but for multiple messages.
     */
    fun onBatchReceived(messages: MutableList<PubSubMessage>) {}

    /**
     * Called when pending pubsub messages to this participant are dropped;
     * [info] carries the number of dropped messages.
     */
    fun onMessageDrop(info: PubSubMessageDropInfo) {}

    /**
     * Called once per page of pubsub message history; `info.isLast` is true on the final page.
     */
    fun onOldMessagesReceived(messages: MutableList<PubSubMessage>, info: PubSubHistoryInfo) {}
}
