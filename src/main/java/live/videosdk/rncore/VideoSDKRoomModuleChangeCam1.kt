package live.videosdk.rncore

import live.videosdk.rtc.android.Room

/**
 * Precedence is trackId, then trackOptions, then deviceId. With none of them, changeCam() is
 * called without arguments.
 */
private suspend fun Room.changeCamFromArgument(media: VideoSDKRoomModule.MediaArgument, module: VideoSDKRoomModule) {
  when {
    media.trackId != null -> changeCam(module.publishableTrack(media.trackId, true))
    media.trackOptions != null -> changeCam(module.buildCameraTrack(media.trackOptions))
    media.deviceId != null -> changeCam(media.deviceId)
    else -> changeCam()
  }
}
