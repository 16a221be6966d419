/*
 * Pauses one consumer's stream natively and throws a hydrated SDK exception on a nonzero code.
 */
package live.videosdk.rtc.android.internal.ffi

/** Calls `nativeStreamPause`. See `VideoSDKClient.streamPause`. */
internal suspend fun streamPauseFfi(consumerId: String) {
    VideoSDKErrorHydrator.runFfi { VideoSDKBridge.nativeStreamPause(consumerId) }
}
