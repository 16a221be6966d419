/*
 * Suspend action that sends a stored text message through a Room, with a reliability flag.
 */
package live.videosdk.rncore

import live.videosdk.rtc.android.Room

internal class SendMessageAction(
    private val message: String,
    private val reliable: Boolean
) : suspend (Room) -> Unit {
    override suspend fun invoke(room: Room) {
        room.send(message, reliable)
    }
}
