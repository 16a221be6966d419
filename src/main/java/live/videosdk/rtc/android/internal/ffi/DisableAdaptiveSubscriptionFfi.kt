package live.videosdk.rtc.android.internal.ffi

/** `disableAdaptiveSubscription`. A native error code is thrown via [VideoSDKErrorHydrator]. */
internal fun disableAdaptiveSubscriptionFfi() {
  // No catch: bridge exceptions and error codes both reach the caller.
  val c = VideoSDKBridge.nativeRoomDisableAdaptiveSubscription()
  VideoSDKErrorHydrator.throwIfError(c)
}
