package live.videosdk.rtc.android

import live.videosdk.rtc.android.lib.Errors

import org.json.JSONObject

/**
 * Error-code table from [Errors], read once on first access.
 */
internal object ErrorCodesCache {
    /**
     * Errors.getErrorCodes() is read on the first access only, and later reads return that same object.
     */
    val get: JSONObject by lazy { Errors.getErrorCodes() }
}
