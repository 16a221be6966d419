/*
 * Suspend wrapper passing straight through to the room's enableAdaptiveSubscription call.
 */
package live.videosdk.rncore

import live.videosdk.rtc.android.Room

internal suspend fun enableAdaptiveSubscriptions(sdkRoom: Room) {
    sdkRoom.enableAdaptiveSubscription()
}
