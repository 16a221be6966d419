package live.videosdk.rtc.android.listeners

import live.videosdk.rtc.android.MediaType
import live.videosdk.rtc.android.Participant
import live.videosdk.rtc.android.RTCStream
import live.videosdk.rtc.android.StreamKind
import live.videosdk.rtc.android.TranscriptionSegment
import live.videosdk.rtc.android.VideoQuality
import live.videosdk.rtc.android.agent.AgentState
import live.videosdk.rtc.android.lib.e2ee.E2EEState

import org.json.JSONObject

/**
 * Every callback has an empty default body, so a subclass overrides only the events it needs and
 * ignores the rest.
 */
open class ParticipantEventListener {

    /**
     * Fires when a media track is enabled for the participant.
     */
    open fun onStreamEnabled(stream: RTCStream) {}

    /**
     * Fires when a media track is disabled for the participant.
     */
    open fun onStreamDisabled(stream: RTCStream) {}

    /**
     * The previous and current quality are both passed, so a listener can react to the direction
     * of change without tracking state itself.
     */
    open fun onVideoQualityChanged(
        participantId: String,
        prevQuality: VideoQuality,
        currentQuality: VideoQuality
    ) {
    }

    open fun onAgentStateChanged(agentState: AgentState) {}
    open fun onAgentTranscriptionReceived(transcription: TranscriptionSegment, participant: Participant) {}
    open fun onAgentMetrics(metrics: JSONObject) {}
    open fun onMediaStatusChanged(participantId: String, kind: MediaType, newStatus: Boolean) {}

    /** Fired when this participant's outgoing streams are paused or resumed. */
    open fun onStreamPaused(kind: StreamKind?, reason: String) {}
    /**
     * kind is nullable in both the pause and resume callbacks, so overrides must not assume a
     * specific StreamKind.
     */
    open fun onStreamResumed(kind: StreamKind?, reason: String) {}

    /**
     * Each state change is paired with the stream it concerns, so one participant can report
     * differing states per stream.
     */
    open fun onE2EEStateChanged(state: E2EEState, stream: RTCStream) {}
}
