package live.videosdk.rtc.android.internal.ffi

/**
 * Sealed, so a when over events can be exhaustive without an else; adding a variant breaks such
 * expressions until they handle it.
 */
public sealed interface VideoSDKEvent {
    /** Fields common to every event variant. */
    public val rawName: String
    /**
     * Data-class equality includes rawName and rawJson, so events with identical fields but
     * different raw text compare unequal.
     */
    public val rawJson: String

    /**
     * consumerId is the only nullable field among the variants.
     */
    public data class StreamResumed(val peerId: String, val streamId: String, val kind: String, val reason: String, val consumerId: String?, val originator: String, override val rawName: String, override val rawJson: String) : VideoSDKEvent
    public data class StreamStateChanged(val peerId: String, val streamId: String, val kind: String, val stateStr: String, override val rawName: String, override val rawJson: String) : VideoSDKEvent
    public data class TranscriptionStateChanged(val status: String, override val rawName: String, override val rawJson: String) : VideoSDKEvent
    public data class TranscriptionText(val participantId: String, val participantName: String, val text: String, val timestamp: Long, val type: String, override val rawName: String, override val rawJson: String) : VideoSDKEvent
    public data class TranslationLanguageChanged(val peerId: String, val language: String, override val rawName: String, override val rawJson: String) : VideoSDKEvent
    public data class TranslationStateChanged(val status: String, override val rawName: String, override val rawJson: String) : VideoSDKEvent
}
