/*
 * Lists live-stream lifecycle states; from needs the exact full name, e.g. "LIVESTREAM_STARTED",
 * and returns null otherwise.
 */
package live.videosdk.rtc.android.lib

enum class LiveStreamState {
  LIVESTREAM_STARTING,
  LIVESTREAM_STARTED,
  LIVESTREAM_STOPPING,
  LIVESTREAM_STOPPED,
  ;

  companion object {
    fun from(status: String): LiveStreamState? = entries.firstOrNull { it.name == status }
  }
}
