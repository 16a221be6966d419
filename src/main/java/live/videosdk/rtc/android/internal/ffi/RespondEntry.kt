package live.videosdk.rtc.android.internal.ffi

/** Answers the pending entry request of [peerId] with [decision]. */
internal suspend fun respondEntry(peerId: String, decision: String): Unit {
    // decision goes through as raw text and is not validated here.
    val rc = VideoSDKBridge.nativeRoomRespondEntry(peerId, decision)
    VideoSDKErrorHydrator.throwIfError(rc)
    return
}
