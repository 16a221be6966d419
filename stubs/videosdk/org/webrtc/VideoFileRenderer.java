// Stand-in for the WebRTC Java API's VideoFileRenderer (package videosdk.org.webrtc), which no
// registry serves. b is its file-thread step: one I420 frame appended to the output as a Y4M
// "FRAME" record, unrotated; the output is kept in memory instead of a file.
package videosdk.org.webrtc;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class VideoFileRenderer {
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    /** Writes the frame's planes, then releases the buffer, as the renderer owns it by then. */
    public static void b(VideoFileRenderer renderer, VideoFrame.I420Buffer i420, VideoFrame frame) {
        int width = i420.getWidth();
        int height = i420.getHeight();
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        synchronized (renderer.output) {
            renderer.output.writeBytes("FRAME\n".getBytes(StandardCharsets.US_ASCII));
            writePlane(renderer.output, i420.getDataY(), i420.getStrideY(), width, height);
            writePlane(renderer.output, i420.getDataU(), i420.getStrideU(), chromaWidth, chromaHeight);
            writePlane(renderer.output, i420.getDataV(), i420.getStrideV(), chromaWidth, chromaHeight);
        }
        i420.release();
    }

    private static void writePlane(ByteArrayOutputStream out, ByteBuffer plane, int stride, int width, int height) {
        byte[] row = new byte[width];
        for (int y = 0; y < height; y++) {
            plane.get(y * stride, row);
            out.write(row, 0, width);
        }
    }
}
