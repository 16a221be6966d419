/*
 * Builds publish options from an optional bridge map and publishes a message to a topic. The
 * promise resolves with null on success, and any failure rejects it through rejectTyped.
 */
package live.videosdk.rncore

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import live.videosdk.rtc.android.Room
import live.videosdk.rtc.android.model.PubSubPublishOptions

internal suspend fun VideoSDKRoomModule.pubsubPublish(options: ReadableMap?, room: Room, topic: String, message: String, promise: Promise) {
    try {
        val publishOptions = PubSubPublishOptions(
            // persist
            options?.let { it.optBoolean("persist", false) } ?: false,
            // sendOnly: null entries become empty strings
            options?.let { if (it.hasValue("sendOnly") && it.getType("sendOnly") == ReadableType.Array) it.getArray("sendOnly")?.let { arr -> Array(arr.size()) { idx -> arr.getString(idx) ?: "" } } else null }
        )
        // With no options map, persist is false, and sendOnly and payload are null.
        room.pubSub.publish(topic, message, publishOptions, options?.let { it.toJson("payload") })
        promise.resolve(null)
    } catch (t: Throwable) {
        rejectTyped(promise, t)
    }
}
