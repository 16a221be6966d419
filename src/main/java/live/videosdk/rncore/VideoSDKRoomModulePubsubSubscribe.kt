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
                opts.optInt("oldMessageLimit"),
                // Missing or unknown overflow modes fall back to QUEUE
                opts.optString("realtimeOverflow")
                    ?.let { runCatching { RealtimeOverflow.valueOf(it.uppercase()) }.getOrNull() }
                    ?: RealtimeOverflow.QUEUE,
                opts.optInt("maxQueue"),
                opts.optInt("newMessageLimit")
            )
        }
        room.pubSub.subscribe(topic, listener, subscribeOptions)
        // The listener is recorded, under its room and topic, only after subscribe succeeds. A
        // second subscribe to the same topic replaces the stored entry.
        pubSubListeners[room.roomId to topic] = listener
        promise.resolve(null)
    } catch (t: Throwable) {
        rejectTyped(promise, t)
    }
}
