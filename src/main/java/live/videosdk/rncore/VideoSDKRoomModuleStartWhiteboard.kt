/*
 * Asks the given room to start its whiteboard, passing no options.
 */
package live.videosdk.rncore

import live.videosdk.rtc.android.Room

suspend fun startWhiteboard(room: Room) {
  room.startWhiteboard()
}
