package live.videosdk.rtc.android.internal.ffi

/** Subscribe to a pubsub [topic] under the given [subscriptionId]. */
suspend fun pubsubSubscribe(topic: String, optionsJson: String, subscriptionId: String) {
    // optionsJson is forwarded unparsed, and subscriptionId is passed exactly as given.
    val envelope = VideoSDKBridge.nativePubsubSubscribe(topic, optionsJson, subscriptionId)
    VideoSDKErrorHydrator.throwIfError(envelope)
}
