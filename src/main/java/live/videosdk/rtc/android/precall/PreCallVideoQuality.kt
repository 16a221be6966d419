/*
 * Read-only view of video metrics that reads the JSON again on each access; quality falls back to
 * 0, and the other numeric fields go through the null-aware readers, so an absent field is null
 * rather than 0.
 */
package live.videosdk.rtc.android.precall

import live.videosdk.rtc.android.internal.ffi.VideoSDKEvent

import org.json.JSONObject

/**
 * Video quality metrics.
 */
class PreCallVideoQuality internal constructor(private val json: JSONObject) {
    val quality: Int get() = json.optInt("quality", 0)
    val rtt: Long? get() = json.longOrNull("rtt")
    /**
     * The double fields (packetLoss, framesDroppedRatio, totalFreezesDuration) read a non-numeric
     * value as null, while the Long fields read it as 0.
     */
    val packetLoss: Double? get() = json.doubleOrNull("packetLoss")
    val resolution: String? get() = VideoSDKEvent.optStringOrNull(json, "resolution")
    val bitrate: Long? get() = json.longOrNull("bitrate")
    val qualityLimitationReason: String? get() = VideoSDKEvent.optStringOrNull(json, "qualityLimitationReason")
    val framesDroppedRatio: Double? get() = json.doubleOrNull("framesDroppedRatio")
    val fps: Long? get() = json.longOrNull("fps")
    val framesDropped: Long? get() = json.longOrNull("framesDropped")
    val freezeCount: Long? get() = json.longOrNull("freezeCount")
    val totalFreezesDuration: Double? get() = json.doubleOrNull("totalFreezesDuration")
    val jitter: Long? get() = json.longOrNull("jitter")
    val bytesSent: Long? get() = json.longOrNull("bytesSent")
    val bytesReceived: Long? get() = json.longOrNull("bytesReceived")
    override fun toString(): String = json.toString()
}
