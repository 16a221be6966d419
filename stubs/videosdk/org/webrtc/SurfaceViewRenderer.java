// Stand-in for the WebRTC Java API's SurfaceViewRenderer (package videosdk.org.webrtc), which no
// registry serves. A plain renderer without GL: a SurfaceView that takes frames as a VideoSink,
// holds the last one as its image, keeps its size and rotation and tells its RendererEvents of
// the first frame and of each resolution change.
package videosdk.org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private final Object lock = new Object();
    private RendererCommon.RendererEvents rendererEvents;
    private boolean initialized;
    private boolean firstFrameRendered;
    private VideoFrame image;
    private int frameWidth;
    private int frameHeight;
    private int frameRotation;
    private boolean mirror;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Starts drawing; the first frame after each init is reported as the first again. */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        synchronized (lock) {
            this.rendererEvents = rendererEvents;
            initialized = true;
            firstFrameRendered = false;
            frameWidth = 0;
            frameHeight = 0;
            frameRotation = 0;
        }
    }

    /** Stops drawing and drops the image; frames that still arrive are not kept. */
    public void release() {
        synchronized (lock) {
            initialized = false;
            rendererEvents = null;
            dropImage();
        }
    }

    public void clearImage() {
        synchronized (lock) {
            dropImage();
        }
    }

    public void setMirror(boolean mirror) {
        synchronized (lock) {
            this.mirror = mirror;
        }
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        synchronized (lock) {
            this.scalingType = scalingType;
        }
    }

    @Override
    public void onFrame(VideoFrame frame) {
        RendererCommon.RendererEvents events;
        boolean first;
        boolean resized;
        int width = frame.getBuffer().getWidth();
        int height = frame.getBuffer().getHeight();
        int rotation = frame.getRotation();
        synchronized (lock) {
            if (!initialized) return;
            // The frame outlives this call as the image, so it takes a reference of its own.
            frame.retain();
            dropImage();
            image = frame;
            first = !firstFrameRendered;
            firstFrameRendered = true;
            resized = width != frameWidth || height != frameHeight || rotation != frameRotation;
            frameWidth = width;
            frameHeight = height;
            frameRotation = rotation;
            events = rendererEvents;
        }
        // Called outside the lock: a listener may well call back into the view.
        if (events == null) return;
        if (first) events.onFirstFrameRendered();
        if (resized) events.onFrameResolutionChanged(width, height, rotation);
    }

    private void dropImage() {
        if (image != null) {
            image.release();
            image = null;
        }
    }
}
