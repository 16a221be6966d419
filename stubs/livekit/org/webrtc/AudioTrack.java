// Stand-in for livekit.org.webrtc.AudioTrack (LiveKit's prefixed WebRTC Java API), which no
// reachable registry serves.
package livekit.org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    public AudioTrack(String id) {
        super(id);
    }
}
