/*
 * Switches the room microphone using the first of trackId, trackOptions or deviceId that is set.
 */
package live.videosdk.rncore

import live.videosdk.rtc.android.Room

internal suspend fun Room.changeMicFromArgument(media: VideoSDKRoomModule.MediaArgument, module: VideoSDKRoomModule) {
  when {
    media.trackId != null -> changeMic(module.publishableTrack(media.trackId, false))
    // A track that fails to build throws here rather than falling through to deviceId.
    media.trackOptions != null -> changeMic(module.buildMicrophoneTrack(media.trackOptions) ?: throw module.trackNotCreated("microphone"))
    media.deviceId != null -> changeMic(media.deviceId)
    else -> changeMic()
  }
}
