/*
 * Holds one prepared CustomStreamTrack and publishes it as the screen share of whichever room
 * invoke receives.
 */
package live.videosdk.rncore

import live.videosdk.rtc.android.CustomStreamTrack
import live.videosdk.rtc.android.Room

/** Starts sharing the given track. */
internal class EnableScreenShareAction(private val track: CustomStreamTrack) {
    suspend operator fun invoke(room: Room) {
        room.enableScreenShare(track)
    }
}
