package live.videosdk.rtc.android.internal.ffi

import org.json.JSONObject

/**
 * Every case carries the raw event name and JSON beside its parsed fields; being sealed, a `when`
 * over it can be exhaustive.
 */
sealed interface VideoSDKEvent {
    val rawName: String
    val rawJson: String

    data class TranslationText(
        val participantId: String,
        val participantName: String,
        val participantLanguage: String,
        val language: String,
        val text: String,
        val timestamp: Double,
        val type: String,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    data class WhiteboardStateChanged(
        val status: String,
        val playableUrl: String?,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    /**
     * JSONObject does not override equals, so two of these compare equal only when they share the
     * same stats instance.
     */
    data class VideoEffectsStats(
        val stats: JSONObject,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    data class VideoQualityChanged(
        val peerId: String,
        val prevQuality: String,
        val currentQuality: String,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    data class WebcamRequested(
        val participantId: String,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    /**
     * Holds only the raw name and JSON, with no parsed fields.
     */
    data class Unknown(
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent
}
