/*
 * Suspending wrapper that calls the participant's own consumeMicStreams.
 */
package live.videosdk.rncore

import live.videosdk.rtc.android.Participant

internal suspend fun Participant.consumeParticipantMicStreams() { consumeMicStreams() }
