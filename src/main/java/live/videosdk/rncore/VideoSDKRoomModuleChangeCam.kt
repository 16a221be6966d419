/*
 * Switches the room camera using the first of trackId, trackOptions or deviceId that is set.
 */
package live.videosdk.rncore

import live.videosdk.rtc.android.Room

internal suspend fun Room.changeCamFromArgument(media: VideoSDKRoomModule.MediaArgument, module: VideoSDKRoomModule) {
  when {
    media.trackId != null -> changeCam(module.publishableTrack(media.trackId, true))
    // A track that fails to build throws here rather than falling through to deviceId.
    media.trackOptions != null -> changeCam(module.buildCameraTrack(media.trackOptions) ?: throw module.trackNotCreated("camera"))
    media.deviceId != null -> changeCam(media.deviceId)
    else -> changeCam()
  }
}
