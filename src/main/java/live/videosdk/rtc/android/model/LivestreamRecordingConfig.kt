/*
 * Recording switch that LivestreamConfig.toJson nests under recording as a single enabled flag.
 */
package live.videosdk.rtc.android.model

class LivestreamRecordingConfig(val enabled: Boolean)
