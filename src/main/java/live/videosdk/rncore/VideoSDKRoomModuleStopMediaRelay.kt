/*
 * Asks the room to stop relaying media to the destination room named by id.
 */
package live.videosdk.rncore

import live.videosdk.rtc.android.Room

suspend fun stopMediaRelay(room: Room, destinationRoomId: String) {
  room.stopMediaRelay(destinationRoomId)
}
