/*
 * Removes the participant; exceptions from participant.remove propagate to the caller.
 */
package live.videosdk.rncore

import live.videosdk.rtc.android.Participant

internal suspend fun VideoSDKRoomModule.removeParticipant(participant: Participant) { participant.remove() }
