/*
 * Asks the given room to stop transcription, passing no other arguments.
 */
package live.videosdk.rncore

import live.videosdk.rtc.android.Room

suspend fun stopTranscription(room: Room) {
  room.stopTranscription()
}
