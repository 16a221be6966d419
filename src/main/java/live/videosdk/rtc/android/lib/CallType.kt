/*
 * Marks a call as incoming or outgoing; the enum carries no extra data.
 */
package live.videosdk.rtc.android.lib

enum class CallType {
  INCOMING,
  OUTGOING,
}
