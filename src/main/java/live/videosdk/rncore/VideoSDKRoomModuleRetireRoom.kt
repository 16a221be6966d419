package live.videosdk.rncore

import live.videosdk.rtc.android.Room

/**
 * Returns success only when leave() completes; callers must check the Result, since nothing is
 * thrown.
 */
internal suspend fun VideoSDKRoomModule.retireRoomBody(previous: Room): Result<Unit> = runCatching {
    // Leave the previous room; runCatching captures any error from the teardown.
    previous.leave()
}
