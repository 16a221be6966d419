package live.videosdk.rtc.android.internal.ffi

/**
 * Resume every paused stream matching `kind`.
 */
internal suspend fun resumeAllStreams(kind: String): Unit {
    // kind is forwarded unchecked; a failing native code becomes an exception.
    val rc = VideoSDKBridge.nativeRoomResumeAllStreams(kind)
    VideoSDKErrorHydrator.throwIfError(rc)
    return
}
