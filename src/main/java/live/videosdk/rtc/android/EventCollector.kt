package live.videosdk.rtc.android

import kotlinx.coroutines.flow.FlowCollector
import live.videosdk.rtc.android.internal.ffi.VideoSDKEvent

/** Hands each engine event to the room. */
internal class EventCollector(private val room: Room) : FlowCollector<VideoSDKEvent> {
  /**
   * Each emit waits for handleEvent to finish, so events are handled sequentially.
   */
  override suspend fun emit(value: VideoSDKEvent) { room.handleEvent(value) }
}
