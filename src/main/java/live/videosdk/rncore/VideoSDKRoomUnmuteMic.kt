/*
 * Unmutes the room's mic using, in order of priority, an existing track id, the default mic, or a
 * track built from options.
 */
package live.videosdk.rncore

import live.videosdk.rtc.android.Room

internal suspend fun VideoSDKRoomModule.unmuteMicFor(room: Room, media: VideoSDKRoomModule.MediaArgument) {
    when {
        media.trackId != null -> room.unmuteMic(
            publishableTrack(
                media.trackId,
                false
            )
        )

        media.trackOptions == null -> room.unmuteMic()

        else -> room.unmuteMic(buildMicrophoneTrack(media.trackOptions) ?: throw trackNotCreated("microphone"))
    }
}
