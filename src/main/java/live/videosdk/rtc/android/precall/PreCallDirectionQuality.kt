/*
 * Read-only view of quality in one direction; the nested video and audio objects are wrapped in
 * new metric views on every access and are null when absent.
 */
package live.videosdk.rtc.android.precall

import org.json.JSONObject

/**
 * Network quality in one direction.
 */
class PreCallDirectionQuality internal constructor(private val json: JSONObject) {
    val quality: Int get() = json.optInt("quality", 0)
    val video: PreCallVideoQuality? get() = json.optJSONObject("video")?.let(::PreCallVideoQuality)
    val audio: PreCallAudioQuality? get() = json.optJSONObject("audio")?.let(::PreCallAudioQuality)
    val factors: List<String>
        get() {
            // A missing "factors" array gives an empty list; otherwise a new list is built on each
            // read, and non-string entries are converted, so [3] reads as ["3"].
            val arr = json.optJSONArray("factors") ?: return emptyList()
            val output = ArrayList<String>(arr.length())
            var i = 0
            while (i < arr.length()) {
                output.add(arr.optString(i))
                i++
            }
            return output
        }

    override fun toString(): String = json.toString()
}
