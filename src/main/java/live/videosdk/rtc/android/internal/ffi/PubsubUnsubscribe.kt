package live.videosdk.rtc.android.internal.ffi

/** Unsubscribe from a pubsub [topic] entirely. */
suspend fun pubsubUnsubscribe(topic: String) {
    // No subscriptionId is taken, unlike pubsubSubscribe, and the native call is the
    // UnsubscribeAll one.
    val envelope = VideoSDKBridge.nativePubsubUnsubscribeAll(topic)
    VideoSDKErrorHydrator.throwIfError(envelope)
}
