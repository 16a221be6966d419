package live.videosdk.rtc.android.internal.ffi

// Events of the meeting; each one carries its raw event name and its raw JSON payload.
sealed interface VideoSDKEvent {
    /**
     * Every subtype declares these in its constructor, so data-class equality also compares the
     * raw payload text.
     */
    val rawName: String
    val rawJson: String

    data class HlsStarted(
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent
    data class HlsStateChanged(
        public val status: String,
        public val playableUrl: String?,
        public val livestreamUrl: String? = null,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent
    data class HlsStopped(
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent
    data class LivestreamStarted(
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent
    data class LivestreamStateChanged(
        public val status: String,
        override             val rawName: String,
        override             val rawJson: String,
    ) : VideoSDKEvent
    data class LivestreamStopped(
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent
    data class MainParticipantChanged(
        public val peerId: String,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent
    /**
     * Only status is non-null; the other relay fields may be absent.
     */
    data class MediaRelayStateChanged(
        public val status: String,
        public val roomId: String?,
        public val peerId: String?,
        public val displayName: String?,
        public val reason: String?,
        public val decidedBy: String?,
        public val decision: String?,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent
}
