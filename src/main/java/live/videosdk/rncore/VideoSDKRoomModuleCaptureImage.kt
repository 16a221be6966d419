package live.videosdk.rncore

import live.videosdk.rtc.android.CaptureFlash
import live.videosdk.rtc.android.Participant

/**
 * Width comes before height, as captureImage takes them, and both are passed through unchanged.
 */
internal suspend fun Participant.captureParticipantImage(width: Int, height: Int, captureFlash: CaptureFlash) = captureImage(width, height, captureFlash)
