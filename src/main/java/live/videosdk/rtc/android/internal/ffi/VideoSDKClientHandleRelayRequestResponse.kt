/*
 * Sends a relay request decision for a peer and room to the native bridge and passes its result to
 * VideoSDKErrorHydrator.throwIfError, without catching anything.
 */
package live.videosdk.rtc.android.internal.ffi

internal suspend fun VideoSDKClient.handleRelayRequestResponse(decision: String, peerId: String, roomId: String) {
    VideoSDKErrorHydrator.throwIfError(VideoSDKBridge.nativeRoomHandleRelayRequestResponse(decision, peerId, roomId))
}
