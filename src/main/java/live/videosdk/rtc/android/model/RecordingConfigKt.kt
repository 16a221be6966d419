@file:JvmName("RecordingConfigKt")

package live.videosdk.rtc.android.model

import org.json.JSONObject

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
