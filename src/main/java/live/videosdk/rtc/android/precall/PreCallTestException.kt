/*
 * Error for a failed precall test that carries a short code beside its message; fromJson builds
 * one from an error object.
 */
package live.videosdk.rtc.android.precall

import live.videosdk.rtc.android.internal.ffi.VideoSDKEvent

import org.json.JSONObject

/**
 * Precall test error.
 *
 * @property code Short error code.
 */
class PreCallTestException internal constructor(
    val code: String,
    message: String,
) : Exception(message) {
    /**
     * Error name.
     */
    val name: String get() = NAME

    /**
     * For example, code "E1" with message "no camera" prints as PreCallTestException(E1: no
     * camera).
     */
    override fun toString(): String = "PreCallTestException($code: $message)"

    companion object {
        /**
         * Error name.
         */
        const val NAME = "PreCallTestError"

        /**
         * Null input gives null; when no code is read it falls back to ERROR_PRECALL_TEST_FAILED,
         * and a missing message becomes an empty string.
         */
        internal fun fromJson(json: JSONObject?): PreCallTestException? {
            if (json == null) return null
            return PreCallTestException(
                code = VideoSDKEvent.optStringOrNull(json, "code") ?: "ERROR_PRECALL_TEST_FAILED",
                message = VideoSDKEvent.optStringOrNull(json, "message").orEmpty(),
            )
        }
    }
}
