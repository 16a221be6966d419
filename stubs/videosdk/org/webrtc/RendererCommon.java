// Stand-in for the WebRTC Java API's RendererCommon (package videosdk.org.webrtc), which no
// registry serves: renderer events, scaling types and the display size they lead to.
package videosdk.org.webrtc;

import android.graphics.Point;

public class RendererCommon {
    public interface RendererEvents {
        void onFirstFrameRendered();

        /** Width and height are the frame's own, before [rotation] is applied. */
        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }

    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL }

    /**
     * The size a video of [videoAspectRatio] (width / height) takes in a max-sized area: FIT shows
     * the whole video, the largest such size that fits; FILL covers the whole area, cropping.
     * An unknown ratio (0 or less) takes the whole area.
     */
    public static Point getDisplaySize(ScalingType scalingType, float videoAspectRatio,
            int maxDisplayWidth, int maxDisplayHeight) {
        if (scalingType == ScalingType.SCALE_ASPECT_FILL || videoAspectRatio <= 0f) {
            return new Point(maxDisplayWidth, maxDisplayHeight);
        }
        int width = Math.min(maxDisplayWidth, Math.round(maxDisplayHeight * videoAspectRatio));
        int height = Math.min(maxDisplayHeight, Math.round(maxDisplayWidth / videoAspectRatio));
        return new Point(width, height);
    }
}
