/*
 * Holds one transcription result; type is null when TranscriptionType.fromWire finds no match.
 */
package live.videosdk.rtc.android.lib.transcription

class TranscriptionText(
    val participantId: String,
    val participantName: String,
    val text: String,
    val timestamp: Long,
    val type: TranscriptionType?,
)
