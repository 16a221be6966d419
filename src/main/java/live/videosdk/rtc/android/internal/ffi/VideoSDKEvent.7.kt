package live.videosdk.rtc.android.internal.ffi

import org.json.JSONObject

// Nested event types, each carrying its raw name and JSON.
sealed interface VideoSDKEvent {
    /**
     * Every event keeps its source name and JSON text, so fields not mapped to a property stay
     * readable from rawJson.
     */
    val rawName: String
    val rawJson: String

    data class RoomLeft(
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    /**
     * Both ids may be null. The name has a default in the middle of the list, so leaving it out
     * needs named arguments for the fields after it.
     */
    data class RoomJoined(
        val roomId: String?,
        val localParticipantId: String?,
        val localParticipantName: String? = null,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    data class ResumedAllStreams(
        val kind: String,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    data class RestoreLocalMedia(
        val mic: Boolean,
        val webcam: Boolean,
        val camera: JSONObject?,
        val audio: JSONObject?,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    data class RecordingStateChanged(
        val status: String,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    data class RecordingStarted(
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    data class RecordingStopped(
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    /**
     * Only value may be null; key and updatedBy are always present.
     */
    data class RealtimeStoreValueChanged(
        val key: String,
        val value: String?,
        val updatedBy: String,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

}
