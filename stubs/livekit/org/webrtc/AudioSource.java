// Stand-in for livekit.org.webrtc.AudioSource (LiveKit's prefixed WebRTC Java API), which no
// reachable registry serves: the source behind a local audio track, disposed with it.
package livekit.org.webrtc;

public class AudioSource {
    private boolean disposed;

    public void dispose() {
        disposed = true;
    }
}
