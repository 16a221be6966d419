package live.videosdk.rtc.android

/**
 * Decoded payload of a data message.
 *
 * @property senderId participant id of the publisher.
 * @property text string payload, used when [isBinary] is false.
 * @property data raw byte payload, used when [isBinary] is true.
 * @property isBinary true for binary payloads, false for text payloads.
 * @property reliable reliable delivery flag of the message.
 * @property timestamp timestamp of the message (milliseconds).
 */
public class DataMessage internal constructor(
    public val senderId: String,
    public val text: String?,
    public val data: ByteArray?,
    public val isBinary: Boolean,
    public val reliable: Boolean,
    public val timestamp: Long
) {
    override fun toString(): String = buildString {
        append("DataMessage{")
        append("senderId=").append(senderId)
        append(", isBinary=").append(isBinary)
        // Size counts bytes for binary and UTF-16 chars for text, and is 0 when the payload is
        // null. Payload contents are never printed.
        append(", size=").append(if (isBinary) data?.size ?: 0 else text?.length ?: 0)
        append(", reliable=").append(reliable)
        append(", timestamp=").append(timestamp)
        append("}")
    }
}
