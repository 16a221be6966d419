// Stand-in for livekit.org.webrtc.VideoFrame (LiveKit's prefixed WebRTC Java API), which no
// reachable registry serves: the frame type and its I420 buffer as VideoFileRenderer reads it.
package livekit.org.webrtc;

import java.nio.ByteBuffer;

public class VideoFrame {
    public interface I420Buffer {
        int getWidth();

        int getHeight();

        ByteBuffer getDataY();

        ByteBuffer getDataU();

        ByteBuffer getDataV();

        int getStrideY();

        int getStrideU();

        int getStrideV();

        void release();
    }
}
