package live.videosdk.rtc.android

/** Process-wide flag telling whether the local user is in a room. */
internal object Singleton {
    @Volatile internal var isUserInRoom: Boolean = false
}
