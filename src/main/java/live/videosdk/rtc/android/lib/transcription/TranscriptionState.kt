/*
 * Lists four transcription states, declared in starting, started, stopping, stopped order.
 */
package live.videosdk.rtc.android.lib.transcription

enum class TranscriptionState {
    TRANSCRIPTION_STARTING,
    TRANSCRIPTION_STARTED,
    TRANSCRIPTION_STOPPING,
    TRANSCRIPTION_STOPPED,
}
