/*
 * Read-only view of the network result; uplink and downlink are wrapped on each access and are
 * null when absent, and a missing audioOnly reads as false.
 */
package live.videosdk.rtc.android.precall

import org.json.JSONObject

/**
 * Network quality result.
 */
class PreCallNetworkQuality internal constructor(private val json: JSONObject) {
    val audioOnly: Boolean get() = json.optBoolean("audioOnly", false)
    val uplink: PreCallDirectionQuality? get() = json.optJSONObject("uplink")?.let(::PreCallDirectionQuality)
    val downlink: PreCallDirectionQuality? get() = json.optJSONObject("downlink")?.let(::PreCallDirectionQuality)
    override fun toString(): String = json.toString()
}
