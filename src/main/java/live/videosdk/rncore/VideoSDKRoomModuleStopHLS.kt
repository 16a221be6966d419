/*
 * Asks the given room to stop its HLS stream, passing no arguments.
 */
package live.videosdk.rncore

import live.videosdk.rtc.android.Room

suspend fun stopHLS(room: Room) {
  room.stopHLS()
}
