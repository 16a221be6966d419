package live.videosdk.rtc.android.lib

/**
 * Represents the connection state of a Room.
 */
enum class RoomState {
    /** Room is attempting to connect. */
    CONNECTING,

    /** Room is connected and fully established. */
    CONNECTED,

    /** Room connection was lost and is reconnecting. */
    RECONNECTING,

    /** Room is disconnected. */
    DISCONNECTED,

    /** Room connection failed. */
    FAILED
}
