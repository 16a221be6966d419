/*
 * Asks the given room to stop its whiteboard, passing no arguments.
 */
package live.videosdk.rncore

import live.videosdk.rtc.android.Room

suspend fun stopWhiteboard(room: Room) {
  room.stopWhiteboard()
}
