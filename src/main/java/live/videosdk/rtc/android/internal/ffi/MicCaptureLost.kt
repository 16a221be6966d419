/*
 * Delegates to the client's handleMicCaptureLost with no arguments and returns its result.
 */
package live.videosdk.rtc.android.internal.ffi

internal fun VideoSDKClient.micCaptureLost() = handleMicCaptureLost()
