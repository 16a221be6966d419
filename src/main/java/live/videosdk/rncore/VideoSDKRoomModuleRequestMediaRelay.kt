package live.videosdk.rncore

import com.facebook.react.bridge.ReadableArray

import live.videosdk.rtc.android.Room
import live.videosdk.rtc.android.StreamKind

internal suspend fun VideoSDKRoomModule.requestMediaRelayBody(
    room: Room,
    userKinds: ReadableArray?,
    destinationRoomId: String,
    token: String?,
) {
    // Map the requested kind names to stream kinds, skipping null and unknown entries.
    val streamKinds: List<StreamKind>? = userKinds?.let { kinds ->
        (0 until kinds.size())
            .mapNotNull { kinds.getString(it) }
            .mapNotNull { streamKindOf(it) }
    }
    // A null userKinds passes null to requestMediaRelay; an array holding only unknown names
    // passes an empty list instead. A null token relays with the room's own token.
    room.requestMediaRelay(destinationRoomId, token, streamKinds)
}
