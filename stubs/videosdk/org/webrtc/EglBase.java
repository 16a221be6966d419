// Stand-in for the WebRTC Java API's EglBase (package videosdk.org.webrtc), which no registry
// serves. There is no GL here: an EglBase makes no EGL display or context, so its context hands
// out no native handle and release() has nothing to free.
package videosdk.org.webrtc;

import android.opengl.EGL14;
import android.opengl.EGLExt;

public interface EglBase {
    interface Context {
        /** The native EGLContext handle; 0 as none is made here. */
        long getNativeEglContext();
    }

    /** Builds an EGL config attribute list (RGB 888, renderable by the GLES version asked for). */
    class ConfigBuilder {
        private int openGlesVersion = 2;

        public ConfigBuilder setOpenGlesVersion(int version) {
            openGlesVersion = version;
            return this;
        }

        public int[] createConfigAttributes() {
            int renderable = openGlesVersion >= 3 ? EGLExt.EGL_OPENGL_ES3_BIT_KHR
                    : EGL14.EGL_OPENGL_ES2_BIT;
            return new int[] {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, renderable,
                EGL14.EGL_NONE,
            };
        }
    }

    static ConfigBuilder configBuilder() {
        return new ConfigBuilder();
    }

    /** Without GL neither the parent context nor the config has anything to share or choose. */
    static EglBase create(Context sharedContext, int[] configAttributes) {
        return new EglBase() {
            private final Context context = () -> 0L;

            @Override
            public Context getEglBaseContext() {
                return context;
            }

            @Override
            public void release() {
            }
        };
    }

    Context getEglBaseContext();

    void release();
}
