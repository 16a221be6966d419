package live.videosdk.rncore

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import live.videosdk.rtc.android.Room
import live.videosdk.rtc.android.model.PubSubSubscribeOptions
import live.videosdk.rtc.android.model.RealtimeOverflow

internal suspend fun VideoSDKRoomModule.pubsubSubscribe(
    options: ReadableMap?,
    room: Room,
    topic: String,
    listener: PubSubSubscribeListener,
    promise: Promise
) {
    try {
        // Null options send null subscribe options rather than defaults.
        val subscribeOptions = options?.let { opts ->
            PubSubSubscribeOptions(
                optInt(opts, "oldMessageLimit"),
                // Missing or unknown overflow modes fall back to QUEUE
                optString(opts, "realtimeOverflow")
                    ?.let { runCatching { RealtimeOverflow.valueOf(it.uppercase()) }.getOrNull() }
                    ?: RealtimeOverflow.QUEUE,
                optInt(opts, "maxQueue"),
                optInt(opts, "newMessageLimit")
            )
        }
        room.pubSub.subscribe(topic, listener, subscribeOptions)
        // The listener is recorded only after subscribe succeeds. A second subscribe to the same
        // topic replaces the stored entry.
        pubSubListeners[topic] = listener
        promise.resolve(null)
    } catch (t: Throwable) {
        rejectTyped(promise, t)
    }
}
