/*
 * Leaves the passed room; unlike InvalidateAction, any failure from leave reaches the caller.
 */
package live.videosdk.rncore

import live.videosdk.rtc.android.Room

/** Leaves the room. */
internal class LeaveAction {
    suspend operator fun invoke(room: Room) {
        room.leave()
    }
}
