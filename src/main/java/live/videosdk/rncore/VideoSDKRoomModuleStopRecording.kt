/*
 * Asks the given room to stop its recording, passing no arguments.
 */
package live.videosdk.rncore

import live.videosdk.rtc.android.Room

suspend fun stopRecording(room: Room) {
  room.stopRecording()
}
