/*
 * Exposes the SDK module version as a compile-time constant string.
 */
package live.videosdk.rtc.android

object VideoSDKVersion {
    const val MODULE_VERSION = "3.0.4"
}
