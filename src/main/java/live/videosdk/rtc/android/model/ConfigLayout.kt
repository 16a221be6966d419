/*
 * Optional layout settings where every field may be null and only fields that are set reach the
 * JSON form.
 */
package live.videosdk.rtc.android.model

import org.json.JSONObject

class ConfigLayout {
    val type: ConfigLayoutGrid?
    val priority: ConfigLayoutPriority?
    val gridSize: Int?

    constructor(
        type: ConfigLayoutGrid? = null,
        priority: ConfigLayoutPriority? = null,
        gridSize: Int? = null
    ) {
        this.type = type
        this.priority = priority
        this.gridSize = gridSize
    }

    constructor() : this(null, null, null)

    /**
     * Writes each non-null field, enums by constant name, so ConfigLayout(GRID, null, 4) yields
     * {"type":"GRID","gridSize":4}, and the no-argument form yields an empty object.
     */
    internal fun toJson(): JSONObject {
        val json = JSONObject()
        type?.let { json.put("type", it.name) }
        priority?.let { json.put("priority", it.name) }
        gridSize?.let { json.put("gridSize", it) }
        return json
    }
}
