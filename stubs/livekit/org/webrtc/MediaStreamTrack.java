// Stand-in for livekit.org.webrtc.MediaStreamTrack (LiveKit's prefixed WebRTC Java API), which no
// reachable registry serves: a track with an id that can be disposed.
package livekit.org.webrtc;

public class MediaStreamTrack {
    private final String id;
    private boolean disposed;

    public MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public void dispose() {
        disposed = true;
    }
}
