/*
 * Selects how realtime PubSub messages overflow; sent as lowercase "queue" or "drop".
 */
package live.videosdk.rtc.android.model

enum class RealtimeOverflow {
  QUEUE,
  /**
   * Setting any maxQueue alongside DROP makes PubSubSubscribeOptions.validate throw.
   */
  DROP,
}
