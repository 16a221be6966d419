/*
 * Forwards a VideoSDKError to the client's handleCameraLost, the same path as cameraCaptureLost1.
 */
package live.videosdk.rtc.android.internal.ffi

import live.videosdk.rtc.android.lib.VideoSDKError

internal fun VideoSDKClient.cameraCaptureLost2(e: VideoSDKError) = handleCameraLost(e)
