package live.videosdk.rtc.android.internal.ffi

/** `changeTranslationLanguage`. A native error code is thrown via [VideoSDKErrorHydrator]. */
internal fun changeTranslationLanguageFfi(language: String) {
  // Unlike the fetch helpers, bridge exceptions here propagate to the caller.
  val c = VideoSDKBridge.nativeRoomChangeTranslationLanguage(language)
  VideoSDKErrorHydrator.throwIfError(c)
}
