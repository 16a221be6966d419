/*
 * Writes a string under a key in the room's realtime store.
 */
package live.videosdk.rncore

import live.videosdk.rtc.android.Room

internal suspend fun Room.storeSet(key: String, value: String) {
    realtimeStore.setValue(key, value)
}
