package live.videosdk.rncore

import java.util.concurrent.ConcurrentHashMap
import live.videosdk.rtc.android.listeners.VideoFrameProcessor

/**
 * Video frame processors a host app makes available to JS by name: it registers one from its
 * native code, and applyVideoProcessor(roomId, name) then puts it on the camera.
 */
object VideoProcessorRegistry {
  private val processors = ConcurrentHashMap<String, VideoFrameProcessor>()

  fun register(name: String, processor: VideoFrameProcessor) {
    processors[name] = processor
  }

  fun get(name: String): VideoFrameProcessor? = processors[name]
}
