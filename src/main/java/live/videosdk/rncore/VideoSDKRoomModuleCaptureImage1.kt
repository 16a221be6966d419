package live.videosdk.rncore

import live.videosdk.rtc.android.CaptureFlash
import live.videosdk.rtc.android.Participant

/**
 * Height comes before width, and both are passed through unchanged.
 */
private suspend fun Participant.captureParticipantImage(height: Int, width: Int, captureFlash: CaptureFlash) = captureImage(height, width, captureFlash)
