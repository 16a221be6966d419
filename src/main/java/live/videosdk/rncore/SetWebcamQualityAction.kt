package live.videosdk.rncore

import live.videosdk.rtc.android.Room
import live.videosdk.rtc.android.VideoQuality

// `setWebcamQuality` is called on the Room, not on a Participant.

internal class SetWebcamQualityAction(
    private val resolvedQuality: VideoQuality
) : suspend (Room) -> Unit {
    /**
     * The quality arrives already resolved, so no mapping happens at this point.
     */
    override suspend fun invoke(room: Room) {
        room.setWebcamQuality(resolvedQuality)
    }
}
