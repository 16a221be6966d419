/*
 * Asks one participant to stop consuming their mic streams, without other arguments.
 */
package live.videosdk.rncore

import live.videosdk.rtc.android.Participant

suspend fun stopConsumingMicStreams(participant: Participant) {
  participant.stopConsumingMicStreams()
}
