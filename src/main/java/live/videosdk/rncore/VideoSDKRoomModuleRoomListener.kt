/*
 * Turns each room event from the SDK into a named React Native event for one room, building every
 * payload on the map from module.base and emitting it through module.emit. Callbacks that carry an
 * answer handle (entry, mic, webcam and media relay requests) first store that handle in one of
 * the module's maps, keyed by participant id or relay room id, and then announce the request. A
 * newly joined participant gets listeners attached through the module. On onRoomJoined, the room
 * is read back from BridgeRegistry to re-attach listeners to everyone already present. The
 * listener's own room id is fixed at construction and goes into every payload it emits.
 */
package live.videosdk.rncore

import android.util.Log

import com.facebook.react.bridge.Arguments

import live.videosdk.rtc.android.CodecChangeInfo
import live.videosdk.rtc.android.DataMessage
import live.videosdk.rtc.android.Participant
import live.videosdk.rtc.android.ParticipantPinState
import live.videosdk.rtc.android.StreamKind
import live.videosdk.rtc.android.lib.CallType
import live.videosdk.rtc.android.lib.EntryDecision
import live.videosdk.rtc.android.lib.HLSState
import live.videosdk.rtc.android.lib.LeaveReason
import live.videosdk.rtc.android.lib.LiveStreamState
import live.videosdk.rtc.android.lib.Mode
import live.videosdk.rtc.android.lib.QualityLimitationState
import live.videosdk.rtc.android.lib.QualityLimitationType
import live.videosdk.rtc.android.lib.RecordingState
import live.videosdk.rtc.android.lib.RelayDecision
import live.videosdk.rtc.android.lib.RoomState
import live.videosdk.rtc.android.lib.VideoSDKError
import live.videosdk.rtc.android.lib.transcription.TranscriptionState
import live.videosdk.rtc.android.lib.transcription.TranscriptionText
import live.videosdk.rtc.android.lib.translation.TranslationState
import live.videosdk.rtc.android.lib.translation.TranslationText
import live.videosdk.rtc.android.listeners.MicRequestListener
import live.videosdk.rtc.android.listeners.RoomEventListener
import live.videosdk.rtc.android.listeners.WebcamRequestListener
import live.videosdk.rtc.android.model.HLSUrl

import org.json.JSONObject

import unnamed.ModeChangeCallback

/**
 * Per-room event listener: converts each SDK callback into a React Native
 * event payload and emits it to JS.
 */
internal class VideoSDKRoomModuleRoomListener(
  private val roomId: String,
  private val module: VideoSDKRoomModule,
) : RoomEventListener() {
  /**
   * The enums are sent by name. Nullable fields are still written, so JS sees the key with a null
   * value rather than a missing key.
   */
  override fun onCodecChanged(info: CodecChangeInfo) {
    module.emit("codecChanged", module.base(roomId).apply {
      putString("currentCodec", info.currentCodec.name)
      putString("previousCodec", info.previousCodec?.name)
      putString("unsupportedCodec", info.unsupportedRemoteCodec?.name)
      putString("kind", info.kind)
      putString("causedBy", info.causedBy?.id)
    })
  }

  override fun onDataReceived(data: DataMessage) {
    module.emit("dataReceived", module.base(roomId).apply {
      putString("senderId", data.senderId)
      // The key is written as an explicit null so that it is always present in the payload.
      if (data.text != null) putString("text", data.text) else putNull("text")
      data.data?.let { bytes ->
        val arr = Arguments.createArray()
        // Kotlin bytes are signed, so masking with 0xFF maps them to 0..255. For example, byte -1
        // becomes -1 and 0xFF, which is 255, and byte 127 stays 127.
        for (b in bytes) arr.pushInt(b.toInt() and 0xFF)
        putArray("data", arr)
      } ?: putNull("data")
      putBoolean("isBinary", data.isBinary)
      putBoolean("reliable", data.reliable)
      // The bridge map has no long type, so the Long becomes a Double. It stays exact up to 2^53,
      // far beyond any millisecond timestamp.
      putDouble("timestamp", data.timestamp.toDouble())
    })
  }

  override fun onEntryRequested(participantId: String, name: String, allow: ModeChangeCallback, deny: ModeChangeCallback) {
    // The allow/deny pair is kept by participant id, and a second request from the same
    // participant replaces the first. Only the event, with id and name, reaches JS; the callbacks
    // stay on the native side.
    module.entryRequests[participantId] = allow to deny
    module.emit("entryRequested", module.base(roomId).apply {
      putString("participantId", participantId); putString("name", name)
    })
  }

  override fun onEntryResponded(participantId: String, decision: EntryDecision?) {
    module.emit("entryResponded", module.base(roomId).apply {
      putString("participantId", participantId); putString("decision", decision?.name)
    })
  }

  override fun onError(error: VideoSDKError) {
    module.emit("error", module.base(roomId).apply {
      putInt("code", error.code); putString("name", error.name); putString("message", error.message)
    })
  }

  /**
   * All four external-call events share one helper that differs only in the event name.
   */
  override fun onExternalCallAnswered(callType: CallType) = emitExternalCall("externalCallAnswered", callType)
  override fun onExternalCallHangup(callType: CallType) = emitExternalCall("externalCallHangup", callType)
  override fun onExternalCallRejected(callType: CallType) = emitExternalCall("externalCallRejected", callType)
  override fun onExternalCallRinging(callType: CallType) = emitExternalCall("externalCallRinging", callType)
  private fun emitExternalCall(event: String, callType: CallType) {
    // The call type goes out as its enum name lowercased.
    module.emit(event, module.base(roomId).apply { putString("callType", callType.name.lowercase()) })
  }

  override fun onHlsStateChanged(state: HLSState, hlsUrl: HLSUrl?) {
    module.emit("hlsStateChanged", module.base(roomId).apply {
      val data = Arguments.createMap().apply {
        putString("status", state.name)
        // Unlike most payloads here, a null URL leaves its key out of data entirely rather than
        // writing a null.
        hlsUrl?.playbackHlsUrl?.let { putString("playbackHlsUrl", it) }
        hlsUrl?.livestreamUrl?.let { putString("livestreamUrl", it) }
      }
      putMap("data", data)
    })
  }

  /**
   * Start and stop events carry only the base fields.
   */
  override fun onLivestreamStarted() { module.emit("livestreamStarted", module.base(roomId)) }
  override fun onLivestreamStateChanged(state: LiveStreamState) {
    module.emit("livestreamStateChanged", module.base(roomId).apply { putString("state", state.name) })
  }
  override fun onLivestreamStopped() { module.emit("livestreamStopped", module.base(roomId)) }

  /**
   * The parameter named roomId shadows the field, so this.roomId is the listener's own room and a
   * bare roomId is the relay room. The same holds for every media relay callback below.
   */
  override fun onMediaRelayError(roomId: String, error: String) {
    module.emit("mediaRelayError", // payload roomId is this listener's room; the relay room goes in relayRoomId
      module.base(this.roomId).apply { putString("relayRoomId", roomId); putString("reason", error) },
    )
  }

  override fun onMediaRelayRequestReceived(
    participantId: String, roomId: String, displayName: String,
    accept: ModeChangeCallback, reject: ModeChangeCallback,
  ) {
    // Relay answer handles are keyed by the relay room id, not by the requesting participant. A
    // later request for the same room overwrites the stored pair.
    module.relayRequests[roomId] = accept to reject
    module.emit("mediaRelayRequestReceived",
      module.base(this.roomId).apply { // payload roomId is this listener's room; the relay room goes in relayRoomId
        putString("participantId", participantId); putString("relayRoomId", roomId); putString("displayName", displayName)
      },
    )
  }

  override fun onMediaRelayRequestResponse(decision: RelayDecision?, decidedBy: String, roomId: String) {
    module.emit("mediaRelayRequestResponse", module.base(this.roomId).apply { // payload roomId is this listener's room; the relay room goes in relayRoomId
      putString("decidedBy", decidedBy); putString("decision", decision?.name); putString("relayRoomId", roomId)
    })
  }

  override fun onMediaRelayStarted(roomId: String) {
    module.emit("mediaRelayStarted", module.base(this.roomId).apply { putString("relayRoomId", roomId) }) // payload roomId is this listener's room; the relay room goes in relayRoomId
  }

  override fun onMediaRelayStopped(roomId: String, reason: String?) {
    module.emit("mediaRelayStopped",
      module.base(this.roomId).apply { // payload roomId is this listener's room; the relay room goes in relayRoomId
        putString("relayRoomId", roomId); putString("reason", reason)
      },
    )
  }

  override fun onMicRequested(participantId: String, listener: MicRequestListener) {
    // The mic request listener is stored per participant id, replacing any earlier pending one for
    // that id.
    module.micRequests[participantId] = listener
    module.emit("micRequested", module.base(roomId).apply { putString("participantId", participantId) })
  }

  override fun onParticipantJoined(participant: Participant) {
    // Listeners are attached before participantJoined is emitted, so the participant is already
    // wired when JS hears of it.
    module.attachParticipant(roomId, participant)
    module.emitParticipantJoined(roomId, participant)
  }

  override fun onParticipantLeft(participant: Participant, reason: LeaveReason) {
    module.emit("participantLeft", module.base(roomId).apply {
      putString("participantId", participant.id)
      // The leave reason is nested as code and message. The roomLeft payload adds name as well.
      putMap("reason", Arguments.createMap().apply {
        putInt("code", reason.code); putString("message", reason.message)
      })
    })
  }

  override fun onParticipantModeChanged(participantId: String, mode: Mode) {
    module.emit("participantModeChanged", module.base(roomId).apply {
      putMap("data", Arguments.createMap().apply {
        putString("participantId", participantId)
        putString("mode", mode.name)
      })
    })
  }

  override fun onPausedAllStreams(kind: StreamKind?) {
    // A null kind is written as null; otherwise the enum name is lowercased.
    module.emit("pausedAllStreams", module.base(roomId).apply { putString("kind", kind?.name?.lowercase()) })
  }

  override fun onPinStateChanged(participantId: String, state: ParticipantPinState, pinnedBy: String?) {
    module.emit("pinStateChanged", module.base(roomId).apply {
      putMap("data", Arguments.createMap().apply {
        putString("participantId", participantId)
        putBoolean("cam", state.cam)
        putBoolean("share", state.share)
        putString("pinnedBy", pinnedBy)
      })
    })
  }

  override fun onPresenterChanged(presenterId: String?) {
    // putIdOrNull is called with the map as receiver but is resolved through module, which is why
    // with(module) wraps the call.
    module.emit("presenterChanged", module.base(roomId).apply { with(module) { putIdOrNull(presenterId) } })
  }

  override fun onQualityLimitation(type: QualityLimitationType, state: QualityLimitationState, timestamp: Long) {
    module.emit("qualityLimitation", module.base(roomId).apply {
      putString("limitationType", type.name); putString("state", state.name); putDouble("timestamp", timestamp.toDouble())
    })
  }

  override fun onRecordingStarted() { module.emit("recordingStarted", module.base(roomId)) }
  override fun onRecordingStateChanged(state: RecordingState) {
    module.emit("recordingStateChanged", module.base(roomId).apply { putString("state", state.name) })
  }
  override fun onRecordingStopped() { module.emit("recordingStopped", module.base(roomId)) }

  override fun onResumedAllStreams(kind: StreamKind?) {
    module.emit("resumedAllStreams", module.base(roomId).apply { putString("kind", kind?.name?.lowercase()) })
  }

  override fun onRoomJoined(switchRoomId: String?) {
    // switchRoomId is always present in the payload, null when no switch took place.
    module.emit("roomJoined", module.base(roomId).apply { if (switchRoomId != null) putString("switchRoomId", switchRoomId) else putNull("switchRoomId") })
    // Post-join re-sync: re-attach listeners to the local participant and every
    // already-present remote, and emit participantJoined for each remote.
    val room = BridgeRegistry.rooms[roomId] ?: return
    // The resync runs after roomJoined has already been emitted. Any exception is logged and
    // swallowed, so a failure leaves some participants without listeners but does not break the
    // callback. If the room is absent from BridgeRegistry, the resync is skipped silently.
    runCatching {
      val local = room.localParticipant
      Log.d("VideoSDKRN", "joined: localParticipant=${local.id} remotes=${room.participants.keys}")
      // Clear existing listeners before re-attaching so they are not stacked.
      local.removeAllEventListeners()
      // The local participant is re-attached but never announced through participantJoined.
      module.attachParticipant(roomId, local)
      for (participant in room.participants.values) {
        // Each remote present at join time is announced here. One that already arrived through
        // onParticipantJoined is announced a second time, so JS can receive participantJoined
        // twice for the same id.
        module.emitParticipantJoined(roomId, participant)
        // Listeners are cleared before attaching, as for the local participant above.
        participant.removeAllEventListeners()
        module.attachParticipant(roomId, participant)
      }
    }.onFailure { Log.w("VideoSDKRN", "post-join resync failed", it) }
  }

  override fun onRoomLeft(reason: LeaveReason) {
    module.emit("roomLeft", module.base(roomId).apply {
      putMap("reason", Arguments.createMap().apply {
        // This reason adds name to the code and message that participantLeft sends.
        putInt("code", reason.code); putString("message", reason.message); putString("name", reason.name)
      })
    })
  }

  override fun onRoomStateChanged(roomState: RoomState) {
    module.emit("roomStateChanged", module.base(roomId).apply { putString("state", roomState.name) })
  }

  override fun onSpeakerChanged(activeSpeakerId: String?) {
    module.emit("speakerChanged", module.base(roomId).apply { with(module) { putIdOrNull(activeSpeakerId) } })
  }

  override fun onTranscriptionStateChanged(state: TranscriptionState) {
    module.emit("transcriptionStateChanged", module.base(roomId).apply {
      // Transcription and translation states are wrapped in a data map under status, unlike
      // recording and livestream states, which go flat under state.
      putMap("data", Arguments.createMap().apply { putString("status", state.name) })
    })
  }

  override fun onTranscriptionText(data: TranscriptionText) {
    module.emit("transcriptionText", module.base(roomId).apply {
      putString("participantId", data.participantId); putString("participantName", data.participantName)
      // A null type is written as null. The timestamp is converted to Double for the bridge, as
      // elsewhere.
      putString("text", data.text); putDouble("timestamp", data.timestamp.toDouble()); putString("type", data.type?.name)
    })
  }

  override fun onTranslationLanguageChanged(participantId: String, language: String) {
    module.emit("translationLanguageChanged", module.base(roomId).apply {
      putString("participantId", participantId); putString("language", language)
    })
  }

  override fun onTranslationStateChanged(state: TranslationState) {
    module.emit("translationStateChanged", module.base(roomId).apply {
      putMap("data", Arguments.createMap().apply { putString("status", state.name) })
    })
  }

  override fun onTranslationText(data: TranslationText) {
    module.emit("translationText", module.base(roomId).apply {
      putString("participantId", data.participantId); putString("participantName", data.participantName)
      putString("participantLanguage", data.participantLanguage); putString("language", data.language)
      // Both the speaker's language and the target language are sent, along with the same text,
      // timestamp and type fields as transcription.
      putString("text", data.text); putDouble("timestamp", data.timestamp.toDouble()); putString("type", data.type?.name)
    })
  }

  override fun onVideoEffectsStats(stats: JSONObject) {
    // The stats JSON is converted to a bridge map by the module's jsonToMap and placed under data.
    module.emit("videoEffectsStats", module.base(roomId).apply { putMap("data", module.jsonToMap(stats)) })
  }

  override fun onWebcamRequested(participantId: String, listener: WebcamRequestListener) {
    // Like mic requests, the webcam request listener is stored per participant id and overwritten
    // by a newer request.
    module.webcamRequests[participantId] = listener
    module.emit("webcamRequested", module.base(roomId).apply { putString("participantId", participantId) })
  }

  override fun onWhiteboardStarted(url: String) {
    // The whiteboard URL is passed through unchanged.
    module.emit("whiteboardStarted", module.base(roomId).apply { putString("url", url) })
  }

  override fun onWhiteboardStopped() { module.emit("whiteboardStopped", module.base(roomId)) }
}
