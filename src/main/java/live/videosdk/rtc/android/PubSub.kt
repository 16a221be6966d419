/*
 * Sends a room's publish-subscribe traffic through the room's client and routes what the engine
 * sends back to listeners. subscribe stores a listener under a fresh random id before asking the
 * engine, and unsubscribe tells the engine only once the topic has no entry left. The deliver
 * methods take engine events, and each listener's exception is swallowed so the remaining
 * listeners still get the event.
 */
package live.videosdk.rtc.android

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import live.videosdk.rtc.android.internal.ffi.VideoSDKEvent
import live.videosdk.rtc.android.lib.PubSubMessage
import live.videosdk.rtc.android.listeners.PubSubMessageListener
import live.videosdk.rtc.android.model.PubSubHistoryInfo
import live.videosdk.rtc.android.model.PubSubMessageDropInfo
import live.videosdk.rtc.android.model.PubSubPublishOptions
import live.videosdk.rtc.android.model.PubSubSubscribeOptions
import org.json.JSONArray
import org.json.JSONObject

/**
 * Publish-subscribe messaging of a [Room]. Each subscription gets its own id at the engine, so a
 * topic's history is replayed only to the listener that asked for it.
 */
class PubSub internal constructor(private val room: Room) {

    private class Subscription(val topic: String, val listener: PubSubMessageListener)

    // Subscriptions by their engine-side id.
    private val subscriptions = ConcurrentHashMap<String, Subscription>()

    suspend fun publish(
        topic: String,
        message: String,
        options: PubSubPublishOptions = PubSubPublishOptions(),
        payload: JSONObject? = null,
    ) {
        /**
         * When RoomStateGuard refuses, the call returns quietly without publishing.
         */
        if (!RoomStateGuard.allows("publish")) return
        room.client.pubsubPublish(topic, message, options.toJSONObject().toString(), payload?.toString())
    }

    suspend fun subscribe(topic: String, listener: PubSubMessageListener, options: PubSubSubscribeOptions? = null) {
        if (!RoomStateGuard.allows("subscribe")) return
        options?.validate()
        val id = UUID.randomUUID().toString()
        // The entry is stored before the engine call, so events tagged with this id that arrive
        // during the call can already be routed.
        subscriptions[id] = Subscription(topic, listener)
        runCatchingCancellable { room.client.pubsubSubscribe(topic, options?.toJSONObject()?.toString(), id) }
            .onFailure {
                // The entry is rolled back so a failed subscribe leaves no listener behind, and
                // the failure still reaches the caller.
                subscriptions.remove(id)
                throw it
            }
    }

    /** Drops [listener]'s subscriptions of [topic]; the engine stops sending once none is left. */
    suspend fun unsubscribe(topic: String, listener: PubSubMessageListener) {
        // Listeners are compared with ==, so every subscription of that listener to the topic is
        // removed at once.
        subscriptions.entries.removeAll { it.value.topic == topic && it.value.listener == listener }
        if (subscriptions.values.none { it.topic == topic }) room.client.pubsubUnsubscribe(topic)
    }

    /**
     * Say A and B both subscribe to topic t. An event with A's id reaches only A, while an event
     * with a null or unknown id reaches A and B once each.
     */
    private fun listenersFor(topic: String, subscriptionId: String?): List<PubSubMessageListener> =
        subscriptions[subscriptionId]?.let { listOf(it.listener) }
            ?: subscriptions.values.filter { it.topic == topic }.map { it.listener }.distinct()

    private fun messagesOf(json: String): MutableList<PubSubMessage> {
        // Malformed JSON gives an empty list instead of an exception, and a non-object entry
        // becomes a message built from an empty object.
        val array = runCatching { JSONArray(json) }.getOrElse { JSONArray() }
        return MutableList(array.length()) { PubSubMessage.fromJSONObject(array.optJSONObject(it) ?: JSONObject()) }
    }

    internal fun deliver(event: VideoSDKEvent.PubsubMessage) {
        val message = PubSubMessage.fromJSONObject(JSONObject(event.rawJson))
        for (l in listenersFor(event.topic, event.subscriptionId)) runCatching { l.onMessageReceived(message) }
    }

    internal fun deliver(event: VideoSDKEvent.PubSubOldMessages) {
        val info = PubSubHistoryInfo(event.isLast)
        for (l in listenersFor(event.topic, event.subscriptionId)) {
            runCatching { l.onOldMessagesReceived(messagesOf(event.messagesJSON), info) }
        }
    }

    internal fun deliver(event: VideoSDKEvent.PubSubBatch) {
        // Batches carry no subscription id here, so every distinct listener of the topic gets
        // them.
        for (l in listenersFor(event.topic, null)) runCatching { l.onBatchReceived(messagesOf(event.messagesJSON)) }
    }

    internal fun deliver(event: VideoSDKEvent.PubSubMessageDrop) {
        val info = PubSubMessageDropInfo(event.droppedCount)
        for (l in listenersFor(event.topic, null)) runCatching { l.onMessageDrop(info) }
    }
}
