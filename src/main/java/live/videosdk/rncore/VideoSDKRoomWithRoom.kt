/*
 * Runs a suspend block on a registered room and settles the React Native promise with its result
 * or error.
 */
package live.videosdk.rncore

import com.facebook.react.bridge.Promise

import live.videosdk.rtc.android.Room

internal suspend fun VideoSDKRoomModule.withRoom(
    roomId: String,
    promise: Promise,
    block: suspend (Room) -> Any?,
) {
    try {
        val room = BridgeRegistry.rooms[roomId]
            ?: throw invalidParameter("Unknown roomId $roomId")
        val result = block(room)
        // A Unit result resolves the promise with null
        promise.resolve(if (result != Unit) result else null)
    } catch (error: Throwable) {
        // Any throwable, including an unknown room id, rejects the promise through rejectTyped
        // instead of propagating.
        rejectTyped(promise, error)
    }
}
