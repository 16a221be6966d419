package live.videosdk.rtc.android.internal.ffi

import live.videosdk.rtc.android.lib.VideoSDKError
import live.videosdk.rtc.android.lib.VideoSDKException

/**
 * Raised when starting the microphone fails. Wraps the parsed
 * [VideoSDKError] so callers see the typed variant.
 */
class MicStartException(
    override val error: VideoSDKError,
) : VideoSDKException(error.code, error.name, error.message)
