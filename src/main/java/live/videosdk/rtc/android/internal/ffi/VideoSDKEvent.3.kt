package live.videosdk.rtc.android.internal.ffi

import live.videosdk.rtc.android.lib.Errors
import org.json.JSONObject

/**
 * Every event carries its rawName and rawJson alongside any parsed fields.
 */
sealed interface VideoSDKEvent {
    val rawName: String
    val rawJson: String

    data class EntryRequested(
        val peerId: String,
        val name: String,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    data class EntryResponded(
        val peerId: String,
        val decision: String,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    data class E2eeStateChanged(
        val peerId: String,
        val streamId: String,
        val kind: String,
        val state: String,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    data class DataMessage(
        val senderId: String,
        val text: String?,
        val binary: ByteArray?,
        val isBinary: Boolean,
        val reliability: String,
        val timestamp: Long,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    data class ConnectionStats(
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    data class ErrorEvent(
        val message: String,
        val code: Int?,
        val errorType: String?,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent {
        /**
         * Only present fields go into the payload, so with a blank message, null code and null or
         * blank errorType the object passed on is empty.
         */
        fun toPublicJson(): JSONObject {
            val payload = JSONObject()
            if (code != null) {
                payload.put("code", code)
            }
            // errorType is written under the key "name", and a blank value is left out rather than
            // sent as an empty string.
            errorType?.takeIf { it.isNotBlank() }?.let { payload.put("name", it) }
            if (message.isNotBlank()) {
                payload.put("message", message)
            }
            return Errors.fromServerError(payload)
        }
    }

    companion object {
        // Returns the string at key, or null when the object or key is missing, JSON null or blank.
        internal fun JSONObject?.optStringOrNull(key: String): String? = this
            ?.takeIf { has(key) && !isNull(key) }
            ?.optString(key)
            ?.takeIf { it.isNotBlank() }
    }
}
