/*
 * Asks the given room to stop its livestream, passing no arguments.
 */
package live.videosdk.rncore

import live.videosdk.rtc.android.Room

suspend fun stopLivestream(room: Room) {
  room.stopLivestream()
}
