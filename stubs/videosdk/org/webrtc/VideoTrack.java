// Stand-in for the WebRTC Java API's VideoTrack (package videosdk.org.webrtc), which no registry
// serves: a video track that keeps the sinks attached to it.
package videosdk.org.webrtc;

import java.util.concurrent.CopyOnWriteArraySet;

public class VideoTrack extends MediaStreamTrack {
    private final CopyOnWriteArraySet<VideoSink> sinks = new CopyOnWriteArraySet<>();

    public VideoTrack(long nativeTrack) {
        super(nativeTrack);
    }

    @Override
    public String kind() {
        return "video";
    }

    public void addSink(VideoSink sink) {
        sinks.add(sink);
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    /** A disposed track feeds no sink any more. */
    @Override
    public void dispose() {
        sinks.clear();
        super.dispose();
    }
}
