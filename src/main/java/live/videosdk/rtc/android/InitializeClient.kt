package live.videosdk.rtc.android

import live.videosdk.rtc.android.internal.ffi.VideoSDKClient

/**
 * Runs the client's suspending initialization; its result is ignored.
 */
internal suspend fun initializeClient(client: VideoSDKClient) {
    // Any exception from initialize propagates to the caller unchanged.
    client.initialize()
}
