/*
 * Forwards one participant's SDK callbacks to JavaScript as named events through module.emit. Each
 * payload is built on module.base(roomId) and then given fields for that event. Most events tag
 * the payload with the attached participant's id, but mediaStatusChanged and videoQualityChanged
 * use the id that the callback supplies. Stream enable and disable go through module.emitStream
 * instead. Enabling a stream also hooks its state listener, so later state changes surface as
 * streamStateChanged events. Enum values are sent by name, lowercased for stream kind and mapped
 * to fixed strings for media type.
 */
package live.videosdk.rncore

import com.facebook.react.bridge.WritableMap

import live.videosdk.rtc.android.MediaType
import live.videosdk.rtc.android.Participant
import live.videosdk.rtc.android.RTCStream
import live.videosdk.rtc.android.StreamKind
import live.videosdk.rtc.android.TranscriptionSegment
import live.videosdk.rtc.android.VideoQuality
import live.videosdk.rtc.android.agent.AgentState
import live.videosdk.rtc.android.lib.StreamState
import live.videosdk.rtc.android.lib.e2ee.E2EEState
import live.videosdk.rtc.android.listeners.ParticipantEventListener

import org.json.JSONObject

/**
 * The room id and participant are fixed for the object's lifetime, so each instance reports for
 * exactly one participant in one room.
 */
class AttachParticipantListener(
  private val module: VideoSDKRoomModule,
  private val roomId: String,
  private val participant: Participant,
) : ParticipantEventListener() {

  override fun onStreamEnabled(stream: RTCStream) {
    // Report every later state change of this stream to JS.
    stream.setOnStreamStateChangedListener { state: StreamState ->
      module.emit("streamStateChanged", module.base(roomId).apply {
        putString("participantId", participant.id)
        putString("streamId", stream.id)
        putString("state", state.name)
      })
    }
    module.emitStream("streamEnabled", roomId, participant, stream)
  }

  override fun onStreamDisabled(stream: RTCStream) {
    module.emitStream("streamDisabled", roomId, participant, stream)
  }

  override fun onStreamPaused(kind: StreamKind?, reason: String) {
    module.emit("streamPaused", module.base(roomId).apply {
      putString("participantId", participant.id)
      // A null kind is sent as a null value; otherwise the enum name is lowercased.
      putString("kind", kind?.name?.lowercase())
      putString("reason", reason)
    })
  }

  override fun onStreamResumed(kind: StreamKind?, reason: String) {
    module.emit("streamResumed", module.base(roomId).apply {
      putString("participantId", participant.id)
      putString("kind", kind?.name?.lowercase())
      putString("reason", reason)
    })
  }

  /**
   * participantId comes from the callback argument, not from the attached participant.
   */
  override fun onMediaStatusChanged(participantId: String, kind: MediaType, newStatus: Boolean) {
    module.emit("mediaStatusChanged", module.base(roomId).apply {
      putString("participantId", participantId)
      putString(
        "kind", when (kind) {
          MediaType.AUDIO -> "audio"
          MediaType.VIDEO -> "video"
          MediaType.SHARE -> "share"
          MediaType.SHARE_AUDIO -> "shareAudio"
        }
      )
      putBoolean("newStatus", newStatus)
    })
  }

  override fun onVideoQualityChanged(
    participantId: String,
    prevQuality: VideoQuality,
    currentQuality: VideoQuality
  ) {
    module.emit("videoQualityChanged", module.base(roomId).apply {
      putString("participantId", participantId)
      putString("prevQuality", prevQuality.name)
      putString("currentQuality", currentQuality.name)
    })
  }

  override fun onAgentStateChanged(agentState: AgentState) {
    module.emit("agentStateChanged", module.base(roomId).apply {
      putString("participantId", participant.id)
      putString("state", agentState.name)
    })
  }

  override fun onAgentMetrics(metrics: JSONObject) {
    module.emit("agentMetrics", module.base(roomId).apply {
      putString("participantId", participant.id)
      putMap("metrics", module.jsonToMap(metrics))
    })
  }

  override fun onAgentTranscriptionReceived(
    transcription: TranscriptionSegment,
    speaker: Participant
  ) {
    module.emit("agentTranscriptionReceived", module.base(roomId).apply {
      putString("participantId", participant.id)
      putString("speakerId", speaker.id)
      putString("text", transcription.text)
      // WritableMap has no long setter, so the timestamp crosses the bridge as a Double.
      putDouble("timestamp", transcription.timestamp.toDouble())
    })
  }

  override fun onE2EEStateChanged(state: E2EEState, stream: RTCStream) {
    module.emit("e2eeStateChanged", module.base(roomId).apply {
      putString("participantId", participant.id)
      putString("state", state.name)
      // wire() is resolved inside module's scope, which is why with(module) wraps the call.
      putString("kind", with(module) { stream.kind.wire() })
    })
  }
}
