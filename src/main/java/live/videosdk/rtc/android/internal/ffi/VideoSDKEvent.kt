package live.videosdk.rtc.android.internal.ffi

import org.json.JSONObject

/**
 * Event payloads delivered to the SDK.
 * Each variant keeps the event name (via [rawName]) and the raw JSON for
 * fields not promoted to typed properties.
 */
sealed interface VideoSDKEvent {
    val rawName: String
    val rawJson: String

    data class AgentJoined(
        val peerId: String,
        val name: String,
        val mode: String,
        val metaData: JSONObject?,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    data class AgentLeft(
        val peerId: String,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    data class AgentStateChanged(
        val participantId: String,
        val stateStr: String,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    data class AgentTranscript(
        val participantId: String,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    /**
     * Has no typed fields, so every metric must be read from rawJson.
     */
    data class AgentMetrics(
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    /**
     * unsupportedCodec, previousCodec and causedByPeerId may be null; currentCodec and kind are
     * always required.
     */
    data class CodecChanged(
        val unsupportedCodec: String?,
        val currentCodec: String,
        val previousCodec: String?,
        val kind: String,
        val causedByPeerId: String?,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    companion object {
        /** Returns the string at [key], or null when the object or key is missing or JSON null. */
        private fun decodeStr(obj: JSONObject?, key: String): String? =
            if (obj != null && obj.has(key) && !obj.isNull(key)) obj.optString(key) else null
    }
}
