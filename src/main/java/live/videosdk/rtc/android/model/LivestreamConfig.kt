/*
 * Livestream styling settings that reuse the shared config serializer for layout and theme, then
 * add an optional recording block.
 */
package live.videosdk.rtc.android.model

import org.json.JSONObject

class LivestreamConfig {
    val layout: ConfigLayout?
    val theme: ConfigTheme?
    val recording: LivestreamRecordingConfig?

    constructor(
        layout: ConfigLayout? = null,
        theme: ConfigTheme? = null,
        recording: LivestreamRecordingConfig? = null
    ) {
        this.layout = layout
        this.theme = theme
        this.recording = recording
    }

    constructor() : this(null, null, null)

    internal fun toJson(): JSONObject {
        val json = composedConfigJson(layout, theme, mode = null, quality = null, orientation = null)
        // Adds the key only when recording is set, so enabled true becomes
        // "recording":{"enabled":true}, and a null recording leaves the key out.
        recording?.let { json.put("recording", JSONObject().put("enabled", it.enabled)) }
        return json
    }
}
