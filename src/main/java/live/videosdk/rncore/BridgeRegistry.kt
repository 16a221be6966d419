package live.videosdk.rncore

import java.util.concurrent.ConcurrentHashMap
import live.videosdk.rtc.android.CustomStreamTrack
import live.videosdk.rtc.android.Room
import videosdk.org.webrtc.VideoTrack

/**
 * What the bridge keeps for JS across calls, process-wide: the rooms by the roomId JS gave them
 * and the custom tracks JS created, by the trackId it was handed.
 */
internal object BridgeRegistry {
  val rooms: MutableMap<String, Room> = ConcurrentHashMap()

  private val customTracks = ConcurrentHashMap<String, CustomStreamTrack>()

  fun putCustomTrack(trackId: String, track: CustomStreamTrack) {
    customTracks[trackId] = track
  }

  fun customTrack(trackId: String?): CustomStreamTrack? = trackId?.let { customTracks[it] }

  /** The id [track] is registered under; identity, not equality, decides. */
  fun customTrackIdOf(track: CustomStreamTrack): String? =
    customTracks.entries.firstOrNull { it.value === track }?.key

  fun removeCustomTrack(trackId: String): CustomStreamTrack? = customTracks.remove(trackId)

  /** Removes every custom track and returns them, so the caller can stop them. */
  fun takeCustomTracks(): List<CustomStreamTrack> = customTracks.keys.mapNotNull { customTracks.remove(it) }

  /**
   * The video track a WebRTCView shows for [url]: the custom track it names, or else the stream of
   * that id of any participant, local or remote, of a registered room.
   */
  fun resolveVideoTrack(url: String): VideoTrack? {
    StreamToken.parseTrackId(url)?.let { return customTrack(it)?.track as? VideoTrack }
    for (room in rooms.values) {
      for (participant in listOf(room.localParticipant) + room.participants.values) {
        participant.streams[url]?.let { return it.track as? VideoTrack }
      }
    }
    return null
  }
}
