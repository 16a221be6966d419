/*
 * Immutable HLS styling options, all nullable, which serialize by passing all five fields to the
 * shared composedConfigJson helper.
 */
package live.videosdk.rtc.android.model

import org.json.JSONObject

/**
 * HLS configuration for styling. Any property may be left `null`.
 */
class HLSConfig {
    val layout: ConfigLayout?
    val theme: ConfigTheme?
    val mode: ConfigMode?
    val quality: ConfigQuality?
    val orientation: ConfigOrientation?

    constructor(
        layout: ConfigLayout? = null,
        theme: ConfigTheme? = null,
        mode: ConfigMode? = null,
        quality: ConfigQuality? = null,
        orientation: ConfigOrientation? = null
    ) {
        this.layout = layout
        this.theme = theme
        this.mode = mode
        this.quality = quality
        this.orientation = orientation
    }

    /**
     * Builds a config with every option null, the same as calling the primary constructor without
     * arguments.
     */
    constructor() : this(null, null, null, null, null)

    internal fun toJson(): JSONObject = composedConfigJson(layout, theme, mode, quality, orientation)
}
