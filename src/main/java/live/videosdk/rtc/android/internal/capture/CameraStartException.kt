package live.videosdk.rtc.android.internal.capture

import live.videosdk.rtc.android.lib.VideoSDKError
import live.videosdk.rtc.android.lib.VideoSDKException

/** Camera-start failure carrying its [VideoSDKError]. */
internal class CameraStartException(override val error: VideoSDKError) :
    VideoSDKException(error.code, error.name, error.message)
