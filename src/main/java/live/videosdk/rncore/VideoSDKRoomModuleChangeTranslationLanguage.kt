/*
 * Suspending wrapper that passes the language string unchanged to changeTranslationLanguage.
 */
package live.videosdk.rncore

import live.videosdk.rtc.android.Room

internal suspend fun Room.changeTranslationLanguageTo(language: String) { changeTranslationLanguage(language) }
