/*
 * Three connection modes as plain enum constants with no attached data.
 */
package live.videosdk.rtc.android.lib

enum class Mode {
  SEND_AND_RECV,
  SIGNALLING_ONLY,
  RECV_ONLY,
}
