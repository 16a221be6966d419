package live.videosdk.rtc.android.model

import org.json.JSONObject

/**
 * Recording configuration. Every section is optional; null sections are
 * omitted from the serialized JSON.
 */
class RecordingConfig(
  val layout: ConfigLayout? = null,
  val theme: ConfigTheme? = null,
  val mode: ConfigMode? = null,
  val quality: ConfigQuality? = null,
  val orientation: ConfigOrientation? = null,
) {
  /** Serializes the non-null sections of this config to the wire-format JSONObject. */
  internal fun toJson(): JSONObject = composedConfigJson(
    layout = layout,
    theme = theme,
    mode = mode,
    quality = quality,
    orientation = orientation,
  )
}

/**
 * Null arguments leave their key out; layout nests its own JSON, and theme is written through
 * name.
 */
internal fun composedConfigJson(
  layout: ConfigLayout?,
  theme: ConfigTheme?,
  mode: ConfigMode?,
  quality: ConfigQuality?,
  orientation: ConfigOrientation?,
): JSONObject = JSONObject().apply {
  layout?.let { put("layout", it.toJson()) }
  theme?.let { put("theme", it.name) }
  mode?.let { put("mode", it.value) }
  quality?.let { put("quality", it.value) }
  orientation?.let { put("orientation", it.value) }
}
