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
    // Both payloads reach native unchanged, except that a null text goes as "".
    val rc = VideoSDKBridge.nativeRoomSend(text.orEmpty(), bytes, reliable)
    VideoSDKErrorHydrator.throwIfError(rc)
    return
}
