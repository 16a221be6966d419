/*
 * Declares three pin kinds: share and camera together, camera alone, or share alone.
 */
package live.videosdk.rtc.android

public enum class PinType { SHARE_AND_CAM, CAM, SHARE }
