package live.videosdk.rncore

import live.videosdk.rtc.android.Participant

/** Enables the given participant's microphone. */
internal class EnableParticipantMicAction {
    /**
     * Acts on the participant passed in, so no Room is needed here.
     */
    suspend operator fun invoke(participant: Participant) {
        participant.enableMic()
    }
}
