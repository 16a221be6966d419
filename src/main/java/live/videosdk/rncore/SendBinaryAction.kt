package live.videosdk.rncore

import com.facebook.react.bridge.ReadableArray

import live.videosdk.rtc.android.Room

internal class SendBinaryAction(
    private val data: ReadableArray,
    private val reliable: Boolean
) : suspend (Room) -> Unit {
    /**
     * Ints outside -128..127 wrap on narrowing: 255 becomes -1 and 256 becomes 0.
     */
    override suspend fun invoke(room: Room) {
        // The bytes arrive as a ReadableArray of ints; each is narrowed to a byte.
        val bytes = ByteArray(data.size()) { data.getInt(it).toByte() }
        room.send(bytes, reliable)
    }
}
