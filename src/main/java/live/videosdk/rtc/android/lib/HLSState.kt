/*
 * Lists HLS lifecycle states; from accepts "STARTED" or "HLS_STARTED" alike and returns null
 * otherwise.
 */
package live.videosdk.rtc.android.lib

enum class HLSState {
  HLS_STARTING,
  HLS_STARTED,
  HLS_PLAYABLE,
  HLS_STOPPING,
  HLS_STOPPED,
  ;

  companion object {
    fun from(status: String): HLSState? =
        entries.firstOrNull { it.name == status || it.name == "HLS_$status" }
  }
}
