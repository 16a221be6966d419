/*
 * Asks the given room to stop translation, passing no other arguments.
 */
package live.videosdk.rncore

import live.videosdk.rtc.android.Room

suspend fun stopTranslation(room: Room) {
  room.stopTranslation()
}
