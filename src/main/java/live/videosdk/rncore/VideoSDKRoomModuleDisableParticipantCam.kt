/*
 * Suspend wrapper forwarding to the given participant's own disableCam call.
 */
package live.videosdk.rncore

import live.videosdk.rtc.android.Participant

internal suspend fun disableParticipantCam(participant: Participant) {
    participant.disableCam()
}
