/*
 * Stateless wrapper that suspends while joining whichever room is passed to invoke.
 */
package live.videosdk.rncore

import live.videosdk.rtc.android.Room

/** Joins the room. */
internal class JoinAction {
    suspend operator fun invoke(room: Room) {
        room.join()
    }
}
