package live.videosdk.rtc.android

/**
 * Named camera capture-resolution profiles; [value] is the profile name, the same `h720p_w1280p`
 * style names the video profiles use.
 */
enum class CustomCameraTrackConfig(internal val value: String) {
  /**
   * Each value is also a key of Config's resolution map, so coreResolutionFor finds an entry for
   * every constant.
   */
  H90P_W160P("h90p_w160p"),
  H120P_W160P("h120p_w160p"),
  H144P_W176P("h144p_w176p"),
  H180P_W240P("h180p_w240p"),
  H180P_W320P("h180p_w320p"),
  H240P_W320P("h240p_w320p"),
  H360P_W480P("h360p_w480p"),
  H360P_W640P("h360p_w640p"),
  H480P_W640P("h480p_w640p"),
  H480P_W720P("h480p_w720p"),
  H540P_W960P("h540p_w960p"),
  H720P_W960P("h720p_w960p"),
  H720P_W1280P("h720p_w1280p"),
  H1080P_W1440P("h1080p_w1440p"),
  H1080P_W1920P("h1080p_w1920p"),
}
