/*
 * Switches the room to the target room id, sending a token only when it is non-empty.
 */
package live.videosdk.rncore

import live.videosdk.rtc.android.Room

internal suspend fun Room.switchRoomTo(token: String?, targetRoomId: String) {
    if (token.isNullOrEmpty()) {
        switchTo(targetRoomId)
    } else {
        switchTo(targetRoomId, token)
    }
}
