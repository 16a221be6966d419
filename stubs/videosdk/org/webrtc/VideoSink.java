// Stand-in for the WebRTC Java API's VideoSink (package videosdk.org.webrtc), which no registry
// serves: whatever takes video frames.
package videosdk.org.webrtc;

public interface VideoSink {
    /** The frame is valid during the call only; a sink that keeps it must retain() it. */
    void onFrame(VideoFrame frame);
}
