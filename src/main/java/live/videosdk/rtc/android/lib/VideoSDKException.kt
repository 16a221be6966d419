package live.videosdk.rtc.android.lib

/**
 * Runtime exception carrying a [VideoSDKError] (code + name + message).
 *
 * @property code VideoSDK error code (see [VideoSDKError.code]).
 * @property name VideoSDK error name.
 */
open class VideoSDKException(
    val code: Int,
    val name: String,
    message: String
) : RuntimeException(message) {

    constructor(error: VideoSDKError) : this(error.code, error.name, error.message)

    /**
     * Built anew on each read from code, name and message; a null message becomes an empty string.
     */
    open val error: VideoSDKError
        get() = VideoSDKError(code = code, name = name, message = message ?: "")

    override fun toString(): String =
        "VideoSDKException($code $name: $message)"
}
