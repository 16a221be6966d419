// Stand-in for the WebRTC Java API's MediaStreamTrack (package videosdk.org.webrtc), which no
// registry serves: the base of the SDK's track handles, with an id, an enabled flag and a state.
package videosdk.org.webrtc;

public abstract class MediaStreamTrack {
    public enum State { LIVE, ENDED }

    private final long nativeTrack;
    private volatile boolean enabled = true;
    private volatile State state = State.LIVE;

    protected MediaStreamTrack(long nativeTrack) {
        this.nativeTrack = nativeTrack;
    }

    /** The handle the track was built on names it; there is no engine here to ask. */
    public String id() {
        return kind() + "-" + Long.toHexString(nativeTrack);
    }

    public abstract String kind();

    public boolean enabled() {
        return enabled;
    }

    /** Returns false once the track is disposed, as there is nothing left to switch. */
    public boolean setEnabled(boolean enable) {
        if (state == State.ENDED) return false;
        enabled = enable;
        return true;
    }

    public State state() {
        return state;
    }

    public void dispose() {
        state = State.ENDED;
    }
}
