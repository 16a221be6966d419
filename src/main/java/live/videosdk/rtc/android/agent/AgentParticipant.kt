/*
 * Wraps an agent peer as a Participant whose share-stats, capture, camera, mic and quality calls
 * all throw ERROR_ACTION_NOT_SUPPORTED. Agent state and events arrive through the internal
 * handlers instead. Each handler forwards to an inherited fire method, and the state handler first
 * stores the new state so the agentState getter reports it.
 */
package live.videosdk.rtc.android.agent

import live.videosdk.rtc.android.CaptureFlash
import live.videosdk.rtc.android.Participant
import live.videosdk.rtc.android.TranscriptionSegment
import live.videosdk.rtc.android.VideoQuality
import live.videosdk.rtc.android.internal.logging.SdkLog
import live.videosdk.rtc.android.lib.VideoSDKError
import live.videosdk.rtc.android.lib.VideoSDKException
import org.json.JSONObject

private const val TAG = "Compat.AgentParticipant"

/**
 * AI-agent subclass of [Participant].
 *  • Every media-control method throws `ERROR_ACTION_NOT_SUPPORTED` immediately.
 *  • [agentState] and the agent events are driven through the internal event hooks.
 */
class AgentParticipant(peer: JSONObject, agentId: String) : Participant(peer) {

    private val _agentId: String = agentId

    /**
     * Starts as IDLE and changes only through handleAgentStateChanged.
     */
    private var state: AgentState = AgentState.IDLE

    /**
     * Each read logs at verbose level, then returns the id fixed at construction.
     */
    val agentId: String
        get() {
            SdkLog.v(TAG, "getAgentId() -> $_agentId")
            return _agentId
        }

    val agentState: AgentState
        get() {
            SdkLog.v(TAG, "getAgentState(agentId=$_agentId) -> $state")
            return state
        }

    /**
     * Builds the exception but does not throw it; each caller throws it. The message names the
     * method, for example "enableCam method is not supported on agent participant."
     */
    private fun notSupported(method: String): VideoSDKException {
        val error = VideoSDKError.ERROR_ACTION_NOT_SUPPORTED
        return VideoSDKException(
            error.code,
            error.name,
            "$method method is not supported on agent participant.",
        )
    }

    override fun getShareStats(): JSONObject = throw notSupported("getShareStats")

    /**
     * The Nothing return type tells the compiler that a call never returns normally.
     */
    override suspend fun captureImage(
        width: Int,
        height: Int,
        flash: CaptureFlash,
    ): Nothing = throw notSupported("captureImage")

    override suspend fun enableCam(): Nothing = throw notSupported("enableCam")

    override suspend fun disableCam(): Nothing = throw notSupported("disableCam")

    override suspend fun enableMic(): Nothing = throw notSupported("enableMic")

    override suspend fun disableMic(): Nothing = throw notSupported("disableMic")

    override suspend fun setQuality(quality: VideoQuality): Nothing = throw notSupported("setQuality")

    // Internal event hooks.
    internal fun handleAgentStateChanged(state: AgentState) {
        // Stores the state before firing, so a listener that reads agentState inside the callback
        // sees the new value.
        this.state = state
        fireAgentStateChanged(state)
    }

    internal fun handleAgentMetrics(metrics: JSONObject) {
        fireAgentMetrics(metrics)
    }

    internal fun handleTranscriptionReceived(
        segment: TranscriptionSegment,
        participant: Participant,
    ) {
        fireAgentTranscriptionReceived(segment, participant)
    }

    /**
     * `true` for any AgentParticipant instance.
     */
    override val isAgent: Boolean get() = true
}
