/*
 * Suspend action that passes a stored width and height unchanged to a Participant's setViewPort.
 */
package live.videosdk.rncore

import live.videosdk.rtc.android.Participant

internal class SetViewPortAction(
    private val width: Int,
    private val height: Int
) : suspend (Participant) -> Unit {
    override suspend fun invoke(participant: Participant) {
        participant.setViewPort(width, height)
    }
}
