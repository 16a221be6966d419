/*
 * Asks the native room to end and throws any returned error.
 */
package live.videosdk.rtc.android.internal.ffi

internal suspend fun endRoomFfi() {
    VideoSDKErrorHydrator.throwIfError(VideoSDKBridge.nativeRoomEnd())
}
