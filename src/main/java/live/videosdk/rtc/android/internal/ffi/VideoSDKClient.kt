package live.videosdk.rtc.android.internal.ffi

import kotlin.jvm.Volatile
import org.json.JSONObject

private const val TAG = "Client"

private const val LOG_MESSAGE_EVENT = "logMessage"

private const val PRECALL_EVENT_PREFIX = "precall-"

private const val PREVIEW_OPEN_TIMEOUT_MS = 3_000L

/** Receives native log messages as (level, message). */
@Volatile
var sdkLogListener: ((level: String, message: String) -> Unit)? = null

internal fun dispatchLogMessage(json: String) {
    // With no listener set, the JSON is never parsed.
    val listener = sdkLogListener ?: return
    runCatching { JSONObject(json) }.getOrNull()?.let { obj ->
        val level = obj.optString("level", "info")
        val message = obj.optString("message", "")
        // Malformed JSON, empty messages and listener exceptions are all dropped silently.
        if (message.isEmpty()) return
        runCatching { listener(level, message) }
    }
}
