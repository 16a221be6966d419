// Stand-in for io.livekit.reactnative.webrtc.GetUserMediaImpl (LiveKit's React Native WebRTC
// module), which no reachable registry serves under this package: only its callback type.
package io.livekit.reactnative.webrtc;

public class GetUserMediaImpl {
    public interface BiConsumer<T, U> {
        void accept(T t, U u);
    }
}
