package live.videosdk.rtc.android.internal.ffi

import org.json.JSONObject

/**
 * Every event keeps its name and raw JSON payload next to its typed fields, so payload data not
 * mapped to a property stays reachable.
 */
interface VideoSDKEvent {
    /** Name of the event. */
    val rawName: String
    /** Raw JSON payload of the event. */
    val rawJson: String

    data class MediaStatusChanged(
        val peerId: String,
        val kind: String,
        val enabled: Boolean,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    data class MicRequested(
        val participantId: String,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    data class ParticipantJoined(
        val peerId: String,
        val name: String,
        val metaData: JSONObject?,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    data class ParticipantLeft(
        val peerId: String,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    data class ParticipantModeChanged(
        val peerId: String,
        val mode: String,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    data class PausedAllStreams(
        val kind: String,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    /**
     * pinnedBy has a default but comes before required parameters, so it can only be left out when
     * rawName and rawJson are passed by name.
     */
    data class PinStateChanged(
        val peerId: String,
        val cam: Boolean,
        val share: Boolean,
        val pinnedBy: String? = null,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

}
