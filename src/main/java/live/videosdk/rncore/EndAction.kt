/*
 * Stateless wrapper that suspends while ending whichever room is passed to invoke.
 */
package live.videosdk.rncore

import live.videosdk.rtc.android.Room

/** Ends the room. */
internal class EndAction {
    suspend operator fun invoke(room: Room) {
        room.end()
    }
}
