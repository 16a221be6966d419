package live.videosdk.rtc.android.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * Options for publishing a pubsub message.
 * All fields are optional.
 */
class PubSubPublishOptions {
    /** Persist the message to room history (default: false). */
    val persist: Boolean

    /**
     * Limit delivery to these peer IDs.
     */
    val sendOnly: Array<String>?

    constructor(persist: Boolean = false, sendOnly: Array<String>? = null) {
        this.persist = persist
        this.sendOnly = sendOnly
    }

    /**
     * Java callers cannot use Kotlin default arguments, so this gives them persist false and no
     * sendOnly.
     */
    constructor() : this(false, null)

    internal fun toJSONObject(): JSONObject {
        val json = JSONObject()
        json.put("persist", persist)
        // sendOnly is always written. A null array serializes to [], the same as an empty one.
        val sendOnlyJson = JSONArray()
        sendOnly?.forEach { sendOnlyJson.put(it) }
        json.put("sendOnly", sendOnlyJson)
        return json
    }
}
