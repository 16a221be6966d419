package live.videosdk.rtc.android.internal.ffi

/**
 * Sends a [text] or [bytes] payload to the room.
 *
 * @param reliable Selects reliable delivery for the payload.
 *
 * A native error code is raised through [VideoSDKErrorHydrator.throwIfError].
 */
internal suspend fun send(
    text: String?,
    bytes: ByteArray?,
    reliable: Boolean,
): Unit {
    // Both payloads reach native unchanged; neither is checked for null here.
    val rc = VideoSDKBridge.nativeRoomSend(text, bytes, reliable)
    VideoSDKErrorHydrator.throwIfError(rc)
    return
}
