/*
 * Lists three bitrate choices as plain enum constants with no attached values or logic.
 */
package live.videosdk.rtc.android.lib

enum class BitrateMode {
  HIGH_QUALITY,
  BALANCED,
  BANDWIDTH_OPTIMIZED,
}
