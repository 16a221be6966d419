/*
 * Suspends to read the room's realtime store value for a key.
 */
package live.videosdk.rncore

import live.videosdk.rtc.android.Room

internal suspend fun Room.storeGet(key: String): Any? {
    return realtimeStore.getValue(key)
}
