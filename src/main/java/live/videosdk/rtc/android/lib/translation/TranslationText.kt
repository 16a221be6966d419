/*
 * Holds one translation result; timestamp is a Double, and type is null for unmatched wire values.
 */
package live.videosdk.rtc.android.lib.translation

class TranslationText(
    val participantId: String,
    val participantName: String,
    val participantLanguage: String,
    val language: String,
    val text: String,
    val timestamp: Double,
    val type: TranslationType?,
)
