package live.videosdk.rncore

/**
 * A WebRTCView's stream URL is the id JS was handed for what it shows: a custom track's trackId
 * (from the create*Track calls) or a participant stream's id (from streamEnabled events).
 */
internal object StreamToken {
  /** The custom-track id [url] names, or null when it names no registered custom track. */
  fun parseTrackId(url: String): String? = url.takeIf { BridgeRegistry.customTrack(it) != null }
}
