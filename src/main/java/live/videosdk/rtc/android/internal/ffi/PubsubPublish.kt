/*
 * Sends a pubsub message through the native bridge, then hands the returned envelope to the error
 * check.
 */
package live.videosdk.rtc.android.internal.ffi

/** Publish a pubsub message. */
suspend fun pubsubPublish(topic: String, message: String, configJson: String, payloadJson: String) {
    val envelope = VideoSDKBridge.nativePubsubPublish(topic, message, configJson, payloadJson)
    VideoSDKErrorHydrator.throwIfError(envelope)
}
