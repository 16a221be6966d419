package live.videosdk.rtc.android.internal.ffi

/**
 * Sealed, so exhaustive `when` over events must be updated whenever a subtype is added.
 */
sealed interface VideoSDKEvent {
    /**
     * Every event carries its raw name and JSON beside the parsed fields.
     */
    val rawJson: String

    val rawName: String

    data class RoomStateChanged(
        val status: String,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    data class SpeakerChanged(
        val peerId: String,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    data class StreamDisabled(
        val peerId: String,
        val kind: String,
        val streamId: String,
        val consumerId: String?,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    data class StreamEnabled(
        val peerId: String,
        val kind: String,
        val streamId: String,
        val consumerId: String?,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    /**
     * Here streamId precedes kind, unlike the enabled and disabled events, so positional arguments
     * and destructuring differ.
     */
    data class StreamPaused(
        val peerId: String,
        val streamId: String,
        val kind: String,
        val reason: String,
        val consumerId: String?,
        val originator: String,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent
}
