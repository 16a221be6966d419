package live.videosdk.rncore

import live.videosdk.rtc.android.Room

/** Mutes the local microphone. */
internal class MuteMicAction {
    /**
     * Holds no state; each call mutes the mic of the room passed in.
     */
    suspend operator fun invoke(room: Room) {
        room.muteMic()
    }
}
