/*
 * Resolves a participant id in the room and runs the block on it; an unknown id throws before the
 * block runs.
 */
package live.videosdk.rncore

import live.videosdk.rtc.android.Participant
import live.videosdk.rtc.android.Room

internal suspend fun VideoSDKRoomModule.withParticipant(
    room: Room,
    participantId: String,
    block: suspend (Participant) -> Any?,
): Any? = block(
    participantOf(room, participantId)
        ?: throw invalidParameter("Unknown participantId $participantId"),
)
