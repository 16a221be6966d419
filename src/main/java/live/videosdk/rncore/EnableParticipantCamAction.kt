package live.videosdk.rncore

import live.videosdk.rtc.android.Participant

/** Enables the given participant's camera. */
internal class EnableParticipantCamAction {
    /**
     * Acts on the participant passed in, so no Room is needed here.
     */
    suspend operator fun invoke(participant: Participant) {
        participant.enableCam()
    }
}
