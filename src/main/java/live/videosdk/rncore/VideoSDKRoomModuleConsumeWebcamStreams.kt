/*
 * Suspend wrapper that forwards to the participant's own consumeWebcamStreams call, adding nothing
 * else.
 */
package live.videosdk.rncore

import live.videosdk.rtc.android.Participant

internal suspend fun consumeWebcamStreams(participant: Participant) {
    participant.consumeWebcamStreams()
}
