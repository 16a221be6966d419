package live.videosdk.rtc.android.lib

import org.json.JSONObject

class PubSubMessage {

    companion object {
        // optString alone turns an explicit JSON null into the literal
        // string "null". This helper returns empty for missing and
        // explicit null fields.
        private fun stringOrEmpty(obj: JSONObject, key: String): String {
            if (obj.isNull(key)) return ""
            return obj.optString(key)
        }

        /**
         * Sender fields accept camelCase or snake_case keys. The camelCase key wins unless it is
         * missing, null or empty; then the snake_case key is read.
         */
        internal fun fromJSONObject(jsonObject: JSONObject): PubSubMessage {
            val message = PubSubMessage()
            message.timestamp = stringOrEmpty(jsonObject, "timestamp")
            // message, topic and id use optString directly, so a missing key gives an empty string
            // and an explicit JSON null gives the string "null".
            message.message = jsonObject.optString("message")
            val senderId = stringOrEmpty(jsonObject, "senderId")
            message.senderId = if (senderId.isEmpty()) {
                stringOrEmpty(jsonObject, "sender_id")
            } else {
                senderId
            }
            message.topic = jsonObject.optString("topic")
            val senderName = stringOrEmpty(jsonObject, "senderName")
            message.senderName = if (senderName.isEmpty()) {
                stringOrEmpty(jsonObject, "sender_name")
            } else {
                senderName
            }
            message.id = jsonObject.optString("id")
            // Null when the key is missing or holds something other than a JSON object.
            message.payload = jsonObject.optJSONObject("payload")
            return message
        }
    }

    var timestamp: String = ""
    var message: String? = null
    var senderId: String? = null
    var topic: String? = null
    var senderName: String? = null
    var id: String? = null

    /**
     * Arbitrary extra data attached to this message, or null when the
     * message carries none.
     */
    var payload: JSONObject? = null
}
