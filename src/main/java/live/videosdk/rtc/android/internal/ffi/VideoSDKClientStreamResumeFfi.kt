/*
 * Resumes one consumer's stream natively, where a nonzero code becomes a thrown SDK exception.
 */
package live.videosdk.rtc.android.internal.ffi

/** Calls `nativeStreamResume`. See `VideoSDKClient.streamResume`. */
internal suspend fun streamResumeFfi(consumerId: String) {
    VideoSDKErrorHydrator.runFfi { VideoSDKBridge.nativeStreamResume(consumerId) }
}
