/*
 * Removes the room's video processor; exceptions propagate to the caller.
 */
package live.videosdk.rncore

import live.videosdk.rtc.android.Room

internal suspend fun VideoSDKRoomModule.removeVideoProcessor(room: Room) { room.removeVideoProcessor() }
