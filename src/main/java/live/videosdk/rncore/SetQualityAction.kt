/*
 * Suspend action that applies an already resolved VideoQuality to whichever Participant it is
 * invoked with.
 */
package live.videosdk.rncore

import live.videosdk.rtc.android.Participant
import live.videosdk.rtc.android.VideoQuality

internal class SetQualityAction(
    private val resolvedQuality: VideoQuality
) : suspend (Participant) -> Unit {
    override suspend fun invoke(participant: Participant) {
        participant.setQuality(resolvedQuality)
    }
}
