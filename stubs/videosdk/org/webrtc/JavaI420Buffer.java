// Stand-in for the WebRTC Java API's JavaI420Buffer (package videosdk.org.webrtc), which no
// registry serves: an I420 buffer over three direct ByteBuffer planes, reference counted.
package videosdk.org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int width;
    private final int height;
    private final ByteBuffer dataY;
    private final ByteBuffer dataU;
    private final ByteBuffer dataV;
    private final int strideY;
    private final int strideU;
    private final int strideV;
    private final Runnable releaseCallback;
    /** One reference is held by whoever made the buffer. */
    private final AtomicInteger refCount = new AtomicInteger(1);

    private JavaI420Buffer(int width, int height, ByteBuffer dataY, int strideY, ByteBuffer dataU,
            int strideU, ByteBuffer dataV, int strideV, Runnable releaseCallback) {
        this.width = width;
        this.height = height;
        this.dataY = dataY;
        this.dataU = dataU;
        this.dataV = dataV;
        this.strideY = strideY;
        this.strideU = strideU;
        this.strideV = strideV;
        this.releaseCallback = releaseCallback;
    }

    /** Wraps the planes as they are; [releaseCallback] runs when the last reference goes. */
    public static JavaI420Buffer wrap(int width, int height, ByteBuffer dataY, int strideY,
            ByteBuffer dataU, int strideU, ByteBuffer dataV, int strideV,
            Runnable releaseCallback) {
        return new JavaI420Buffer(width, height, dataY.slice(), strideY, dataU.slice(), strideU,
                dataV.slice(), strideV, releaseCallback);
    }

    /** One direct buffer for all three planes; chroma rounds up so odd sizes keep their edge. */
    public static JavaI420Buffer allocate(int width, int height) {
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        int sizeY = width * height;
        int sizeChroma = chromaWidth * chromaHeight;
        ByteBuffer all = ByteBuffer.allocateDirect(sizeY + 2 * sizeChroma);
        return new JavaI420Buffer(width, height, plane(all, 0, sizeY), width,
                plane(all, sizeY, sizeChroma), chromaWidth,
                plane(all, sizeY + sizeChroma, sizeChroma), chromaWidth, null);
    }

    private static ByteBuffer plane(ByteBuffer all, int offset, int size) {
        ByteBuffer p = all.duplicate();
        p.position(offset);
        p.limit(offset + size);
        return p.slice();
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    /** Each call gives a new view of the plane, so one reader's position never moves another's. */
    @Override
    public ByteBuffer getDataY() {
        return dataY.slice();
    }

    @Override
    public ByteBuffer getDataU() {
        return dataU.slice();
    }

    @Override
    public ByteBuffer getDataV() {
        return dataV.slice();
    }

    @Override
    public int getStrideY() {
        return strideY;
    }

    @Override
    public int getStrideU() {
        return strideU;
    }

    @Override
    public int getStrideV() {
        return strideV;
    }

    /** Already I420: the same pixels under one more reference. */
    @Override
    public VideoFrame.I420Buffer toI420() {
        retain();
        return this;
    }

    @Override
    public void retain() {
        refCount.incrementAndGet();
    }

    @Override
    public void release() {
        if (refCount.decrementAndGet() == 0 && releaseCallback != null) {
            releaseCallback.run();
        }
    }
}
