package live.videosdk.rtc.android.listeners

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
import live.videosdk.rtc.android.model.HLSUrl

import org.json.JSONObject

import unnamed.ModeChangeCallback

/**
 * Listener for room events.
 */
open class RoomEventListener {

    /**
     * Fires when the room is joined
     */
    open fun onRoomJoined(switchRoomId: String? = null) {}

    /**
     * Fires when the room is left
     */
    open fun onRoomLeft(reason: LeaveReason) {}

    /**
     * Fires when the room state has changed
     */
    open fun onRoomStateChanged(roomState: RoomState) {}

    /**
     * Fires when Participant joined
     */
    open fun onParticipantJoined(participant: Participant) {}

    /**
     * Fires when Participant left
     */
    open fun onParticipantLeft(participant: Participant, reason: LeaveReason) {}

    /**
     * Fires when speaker changes
     */
    open fun onSpeakerChanged(activeSpeakerId: String?) {}

    /**
     * Fires when presenter changes
     */
    open fun onPresenterChanged(presenterId: String?) {}

    /**
     * Fires when any entity pins a participant or sharing
     */
    open fun onPinStateChanged(participantId: String, state: ParticipantPinState, pinnedBy: String?) {}

    /**
     * Fires on participant mode change
     */
    open fun onParticipantModeChanged(participantId: String, mode: Mode) {}

    /**
     * Receives the requester's id and name plus two ModeChangeCallback handles, allow and deny.
     * The empty default body invokes neither, so an override decides which one to call.
     */
    open fun onEntryRequested(
        participantId: String,
        name: String,
        allow: ModeChangeCallback,
        deny: ModeChangeCallback
    ) {
    }

    /**
     * Fires after entry request response.
     */
    open fun onEntryResponded(participantId: String, decision: EntryDecision?) {}

    /**
     * Fires when requested mic access.
     */
    open fun onMicRequested(participantId: String, listener: MicRequestListener) {}

    /**
     * Fires when requested webcam access.
     */
    open fun onWebcamRequested(participantId: String, listener: WebcamRequestListener) {}

    /**
     * Fires when error occurred
     */
    open fun onError(error: VideoSDKError) {}

    /**
     * Fires when the codec information changes.
     */
    open fun onCodecChanged(info: CodecChangeInfo) {}

    /**
     * Fires when the quality limitation state changes.
     */
    open fun onQualityLimitation(
        type: QualityLimitationType,
        state: QualityLimitationState,
        timestamp: Long
    ) {
    }

    /**
     * Fires when translation state is changed
     */
    open fun onTranslationStateChanged(state: TranslationState) {}

    /**
     * Fires when translated text is received.
     */
    open fun onTranslationText(data: TranslationText) {}

    /**
     * Fires when another participant changes their translation language.
     */
    open fun onTranslationLanguageChanged(participantId: String, language: String) {}

    /**
     * Fires when a data is received.
     */
    open fun onDataReceived(data: DataMessage) {}

    /**
     * Fires when transcription state is changed
     */
    open fun onTranscriptionStateChanged(state: TranscriptionState) {}

    /**
     * Fires when transcription text is received.
     */
    open fun onTranscriptionText(data: TranscriptionText) {}

    /**
     * Fires when an external call is ringing
     * @param callType type of the call
     */
    open fun onExternalCallRinging(callType: CallType) {}

    /**
     * Fires when an external call is rejected
     * @param callType type of the call
     */
    open fun onExternalCallRejected(callType: CallType) {}

    /**
     * Fires when an external call is hung up
     * @param callType type of the call
     */
    open fun onExternalCallHangup(callType: CallType) {}

    /**
     * Fires when an external call is answered
     * @param callType type of the call
     */
    open fun onExternalCallAnswered(callType: CallType) {}

    /**
     * Fires when whiteboard starts
     * @param url whiteboard url
     */
    open fun onWhiteboardStarted(url: String) {}

    /**
     * Fires when whiteboard stops
     */
    open fun onWhiteboardStopped() {}

    /**
     * Fires when livestream starts
     */
    open fun onLivestreamStarted() {}

    /**
     * Fires when livestream stops
     */
    open fun onLivestreamStopped() {}

    /**
     * Fires on HLS state change
     *
     * @param state current state of HLS
     * @param hlsUrl HLS urls
     */
    open fun onHlsStateChanged(state: HLSState, hlsUrl: HLSUrl?) {}

    /**
     * Statistics arrive as a raw JSONObject with no schema enforced here. The org.json getX calls
     * throw on a missing key, while optX falls back to a default.
     */
    open fun onVideoEffectsStats(stats: JSONObject) {}

    /**
     * Declared alongside onLivestreamStarted and onLivestreamStopped. Each has its own empty
     * default, so overriding one does not forward events to the others.
     */
    open fun onLivestreamStateChanged(state: LiveStreamState) {}

    /**
     * Fires when recording starts
     */
    open fun onRecordingStarted() {}

    /**
     * Fires when recording stops
     */
    open fun onRecordingStopped() {}

    /**
     * Declared alongside onRecordingStarted and onRecordingStopped. Each has its own empty
     * default, so overriding one does not forward events to the others.
     */
    open fun onRecordingStateChanged(state: RecordingState) {}

    /** Fires when all streams are paused / resumed. */
    open fun onPausedAllStreams(kind: StreamKind?) {}

    /**
     * kind is nullable here and in onPausedAllStreams, so overrides must handle a null kind.
     */
    open fun onResumedAllStreams(kind: StreamKind?) {}

    /**
     * Fires when media relay starts
     */
    open fun onMediaRelayStarted(roomId: String) {}

    /**
     * Fires when media relay request is received
     */
    open fun onMediaRelayRequestReceived(participantId: String, roomId: String, displayName: String, accept: ModeChangeCallback, reject: ModeChangeCallback) {}

    /**
     * Fires on media relay request response (accepted/rejected)
     */
    open fun onMediaRelayRequestResponse(decision: RelayDecision?, decidedBy: String, roomId: String) {}

    /**
     * Fires when media relay stops
     */
    open fun onMediaRelayStopped(roomId: String, reason: String?) {}

    /**
     * Fires on media relay error
     */
    open fun onMediaRelayError(roomId: String, error: String) {}
}
