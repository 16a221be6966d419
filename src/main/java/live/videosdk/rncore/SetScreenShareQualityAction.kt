/*
 * Suspend action that applies an already resolved VideoQuality to a Participant's screen-share
 * stream, not its main video.
 */
package live.videosdk.rncore

import live.videosdk.rtc.android.Participant
import live.videosdk.rtc.android.VideoQuality

internal class SetScreenShareQualityAction(
    private val resolvedQuality: VideoQuality
) : suspend (Participant) -> Unit {
    override suspend fun invoke(participant: Participant) {
        participant.setScreenShareQuality(resolvedQuality)
    }
}
