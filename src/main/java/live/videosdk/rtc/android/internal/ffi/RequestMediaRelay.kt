package live.videosdk.rtc.android.internal.ffi

/**
 * Requests a media relay of the kinds in [kindsJson] to the room
 * [roomId], authorised by [token].
 */
internal suspend fun requestMediaRelay(
    roomId: String,
    token: String,
    kindsJson: String,
): Unit {
    // kindsJson is passed unparsed; its contents are read only by the native side.
    val rc = VideoSDKBridge.nativeRoomRequestMediaRelay(roomId, token, kindsJson)
    VideoSDKErrorHydrator.throwIfError(rc)
    return
}
