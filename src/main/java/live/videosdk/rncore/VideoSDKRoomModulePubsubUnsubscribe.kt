/*
 * Unsubscribes the listener from the topic, then resolves the promise with null. Any failure
 * rejects it through rejectTyped.
 */
package live.videosdk.rncore

import com.facebook.react.bridge.Promise
import live.videosdk.rtc.android.Room
import live.videosdk.rtc.android.listeners.PubSubMessageListener

internal suspend fun VideoSDKRoomModule.pubsubUnsubscribe(room: Room, topic: String, listener: PubSubMessageListener, promise: Promise) {
    try { room.pubSub.unsubscribe(topic, listener); promise.resolve(null) } catch (t: Throwable) { rejectTyped(promise, t) }
}
