/*
 * Forwards pubsub events for one room and topic to the JavaScript side. Each callback starts from
 * module.base(roomId), adds the topic and its own fields, converts each message with
 * module.pubSubMessageMap, and emits the body under an event name specific to that callback. The
 * room id and topic are fixed when the listener is built, so every event it emits carries that
 * same pair.
 */
package live.videosdk.rncore

import com.facebook.react.bridge.Arguments
import live.videosdk.rtc.android.lib.PubSubMessage
import live.videosdk.rtc.android.listeners.PubSubMessageListener
import live.videosdk.rtc.android.model.PubSubHistoryInfo
import live.videosdk.rtc.android.model.PubSubMessageDropInfo

internal class PubSubSubscribeListener(
    private val module: VideoSDKRoomModule,
    private val roomId: String,
    private val topic: String
) : PubSubMessageListener {
    override fun onMessageReceived(message: PubSubMessage) {
        val body = module.base(roomId); body.putString("topic", topic); body.putMap("message", module.pubSubMessageMap(message)); module.emit("pubsubMessage", body)
    }

    override fun onBatchReceived(messages: MutableList<PubSubMessage>) {
        // Messages are pushed in list order, so the emitted array keeps the order of the batch.
        val body = module.base(roomId); body.putString("topic", topic); body.putArray("messages", Arguments.createArray().apply { messages.forEach { pushMap(module.pubSubMessageMap(it)) } }); module.emit("pubsubBatch", body)
    }

    override fun onOldMessagesReceived(messages: MutableList<PubSubMessage>, info: PubSubHistoryInfo) {
        // isLast is copied from the history info and sent alongside the converted older messages.
        val body = module.base(roomId); body.putString("topic", topic); body.putBoolean("isLast", info.isLast); body.putArray("messages", Arguments.createArray().apply { messages.forEach { pushMap(module.pubSubMessageMap(it)) } }); module.emit("pubsubOldMessages", body)
    }

    override fun onMessageDrop(info: PubSubMessageDropInfo) {
        // Only the count of dropped messages is sent, with no message content.
        val body = module.base(roomId); body.putString("topic", topic); body.putInt("droppedCount", info.droppedCount); module.emit("pubsubMessageDrop", body)
    }
}
