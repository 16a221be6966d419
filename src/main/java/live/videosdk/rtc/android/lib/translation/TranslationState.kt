/*
 * Lists four translation states, declared in starting, started, stopping, stopped order.
 */
package live.videosdk.rtc.android.lib.translation

enum class TranslationState {
    TRANSLATION_STARTING,
    TRANSLATION_STARTED,
    TRANSLATION_STOPPING,
    TRANSLATION_STOPPED,
}
