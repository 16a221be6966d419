/*
 * Asks the native room to enable adaptive subscription and throws any returned error.
 */
package live.videosdk.rtc.android.internal.ffi

internal suspend fun enableAdaptiveSubscriptionFfi() {
    VideoSDKErrorHydrator.throwIfError(VideoSDKBridge.nativeRoomEnableAdaptiveSubscription())
}
