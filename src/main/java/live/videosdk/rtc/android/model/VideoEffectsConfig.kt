package live.videosdk.rtc.android.model

import org.json.JSONException
import org.json.JSONObject

/**
 * Video-effects configuration.
 *
 * Serialized to a JSON object carrying the schema version, the pipeline and
 * one object per section.
 *
 * @property pipeline Pipeline written to the JSON. Default [Pipeline.LEGACY].
 * @property framing  Geometry section (subject framing).
 * @property lighting Lighting section.
 * @property style    Style section (posterize / vivid).
 * @property filter   Filter section (LUT).
 * @property extra    Any keys not in the typed surface; they are merged at the
 *   top level of the JSON.
 */
class VideoEffectsConfig(
  val pipeline: Pipeline = Pipeline.LEGACY,
  val framing: Framing = Framing(),
  val lighting: Lighting = Lighting(),
  val style: Style = Style(),
  val filter: Filter = Filter(),
  val extra: Map<String, Any> = emptyMap(),
) {

  /** Pipeline selected in the serialized JSON. */
  enum class Pipeline(val wireName: String) {
    /**
     * toJson writes wireName, not name, so renaming a constant keeps the JSON as long as wireName
     * stays.
     */
    LEGACY("LEGACY"),
    GRAPH("GRAPH"),
  }

  /** Geometry section (subject framing). */
  class Framing(val enabled: Boolean = false, val maxZoom: Float = 2f) {
    /**
     * Float widens to double, and put throws JSONException if maxZoom is NaN or infinite; maxZoom
     * is written even when disabled.
     */
    @Throws(JSONException::class)
    internal fun toJson(): JSONObject = JSONObject()
      .put("mode", if (enabled) "CENTER_STAGE" else "OFF")
      .put("maxZoom", maxZoom)

    override fun toString(): String = "Framing(enabled=$enabled, maxZoom=$maxZoom)"
  }

  /** Lighting section (auto-tone). */
  class Lighting(val enabled: Boolean = false, val strength: Float = 1f) {
    /**
     * As with framing, strength is sent even when off, and put throws if it is not finite.
     */
    @Throws(JSONException::class)
    internal fun toJson(): JSONObject = JSONObject()
      .put("mode", if (enabled) "AUTO" else "OFF")
      .put("strength", strength)

    override fun toString(): String = "Lighting(enabled=$enabled, strength=$strength)"
  }

  /** Stylization preset. */
  enum class StylePreset(val wireName: String) {
    OFF("OFF"),
    POSTERIZE("POSTERIZE"),
    VIVID("VIVID"),
  }

  /** Style section (stylization). */
  class Style(
    val preset: StylePreset = StylePreset.OFF,
    val strength: Float = 1f,
    val levels: Int = 5,
  ) {
    /**
     * levels and strength are written unchecked; a NaN or infinite strength makes put throw.
     */
    @Throws(JSONException::class)
    internal fun toJson(): JSONObject = JSONObject()
      .put("preset", preset.wireName)
      .put("strength", strength)
      .put("levels", levels)

    override fun toString(): String =
      "Style(preset=$preset, strength=$strength, levels=$levels)"
  }

  /** LUT used by the filter section. */
  enum class Lut(val wireName: String) {
    OFF("OFF"),
    WARM("WARM"),
    COOL("COOL"),
    MONO("MONO"),
  }

  /** Filter section (LUT). */
  class Filter(val lut: Lut = Lut.OFF, val strength: Float = 1f) {
    @Throws(JSONException::class)
    internal fun toJson(): JSONObject = JSONObject()
      .put("lut", lut.wireName)
      .put("strength", strength)

    override fun toString(): String = "Filter(lut=$lut, strength=$strength)"
  }

  /**
   * Wire-format JSON. **Internal** — the serialized contract is not
   * part of the public API.
   */
  @Throws(JSONException::class)
  internal fun toJson(): JSONObject {
    // Every section is always written, defaults included.
    val root = JSONObject()
      .put("schemaVersion", SCHEMA_VERSION)
      .put("pipeline", pipeline.wireName)
      .put("framing", framing.toJson())
      .put("lighting", lighting.toJson())
      .put("style", style.toJson())
      .put("filter", filter.toJson())
    // Merged last, so an extra key such as "pipeline" or "framing" replaces the typed value
    // already put.
    for ((key, value) in extra) {
      root.put(key, value)
    }
    return root
  }

  override fun toString(): String =
    "VideoEffectsConfig(pipeline=$pipeline, framing=$framing, lighting=$lighting, " +
      "style=$style, filter=$filter, extra=$extra)"

  /**
   * Every toJson output carries this value under "schemaVersion".
   */
  companion object {
    /** Schema version of the JSON shape this SDK emits. */
    const val SCHEMA_VERSION = 1
  }
}
