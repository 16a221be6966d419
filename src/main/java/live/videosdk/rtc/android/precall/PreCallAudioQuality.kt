/*
 * Read-only view of audio metrics over a JSON object; each getter reads the object again on every
 * call and caches nothing.
 */
package live.videosdk.rtc.android.precall

import org.json.JSONObject

/**
 * Audio quality metrics.
 */
class PreCallAudioQuality internal constructor(private val json: JSONObject) {
    /**
     * A missing quality reads as 0, while the other metrics return null when their key is absent
     * or JSON null.
     */
    val quality: Int get() = json.optInt("quality", 0)
    val rtt: Long? get() = json.longOrNull("rtt")
    val packetLoss: Double? get() = json.doubleOrNull("packetLoss")
    val bitrate: Long? get() = json.longOrNull("bitrate")
    val jitter: Long? get() = json.longOrNull("jitter")
    val bytesSent: Long? get() = json.longOrNull("bytesSent")
    val bytesReceived: Long? get() = json.longOrNull("bytesReceived")
    override fun toString(): String = json.toString()
}
