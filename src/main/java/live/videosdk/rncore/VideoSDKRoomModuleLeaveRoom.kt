/*
 * Leaves the room and swallows anything room.leave throws.
 */
package live.videosdk.rncore

import live.videosdk.rtc.android.Room

internal suspend fun VideoSDKRoomModule.leaveRoom(room: Room) { runCatching { room.leave() } }
