// Stand-in for the WebRTC Java API's AudioTrack (package videosdk.org.webrtc), which no registry
// serves: an audio track with a playout volume.
package videosdk.org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    private volatile double volume = 1.0;

    public AudioTrack(long nativeTrack) {
        super(nativeTrack);
    }

    @Override
    public String kind() {
        return "audio";
    }

    public void setVolume(double volume) {
        this.volume = volume;
    }
}
