package live.videosdk.rtc.android.internal.ffi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import live.videosdk.rtc.android.lib.VideoSDKError
import live.videosdk.rtc.android.lib.VideoSDKException
import org.json.JSONObject

/**
 * Turns a native call's return code and error record into the SDK's rich error types.
 * Only `rc != 0` paths read the record.
 */
object VideoSDKErrorHydrator {

    /** Runs [block] on the IO dispatcher and throws if it reports an error. */
    suspend inline fun runFfi(crossinline block: () -> Int) {
        // block() and throwIfError run with no suspension between them, so the error record is
        // read right after the call.
        withContext(Dispatchers.IO) { throwIfError(block()) }
    }

    /**
     * Inspects a native call's return code and the last error record: throws the rich
     * typed exception on a reported error, or a generic [VideoSDKException] if the call
     * failed without recording one, or returns normally when `rc == 0`.
     */
    fun throwIfError(rc: Int) {
        if (rc == 0) return
        val record = VideoSDKBridge.nativeTakeLastError()
        if (record.isNullOrEmpty()) {
            // The same fallback code that fromRecord uses when a record has no code.
            throw VideoSDKException(VideoSDKError.UNKNOWN_ERROR.code, "UNKNOWN_ERROR", "Native call returned $rc but produced no error record")
        }
        throw fromRecord(record)
    }

    /**
     * Throws the rich exception if an error record is set, otherwise returns normally.
     */
    fun throwIfRecorded() {
        // Return codes are not consulted here; only a non-empty record throws.
        val record = VideoSDKBridge.nativeTakeLastError()
        if (!record.isNullOrEmpty()) {
            throw fromRecord(record)
        }
    }

    /** Decodes native `{"code", "name", "message"}` into a [VideoSDKException], enriched from [VideoSDKError]. */
    private fun fromRecord(record: String): VideoSDKException {
        // A malformed record throws JSONException here, not VideoSDKException.
        val obj = JSONObject(record)
        val code = obj.optInt("code", VideoSDKError.UNKNOWN_ERROR.code)
        val known = VideoSDKError.fromCode(code)
        // A known code's catalogue name overrides the record's name. An unlisted code with no name
        // gives UNKNOWN_ERROR.
        val name = known?.name ?: obj.optString("name", "UNKNOWN_ERROR")
        val message = known?.message ?: "SDK error"
        // The record's message wins. The catalogue message, or "SDK error", is only the fallback.
        return VideoSDKException(code, name, obj.optString("message", message))
    }
}
