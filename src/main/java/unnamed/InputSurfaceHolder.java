/*
 * Lazily creates one persistent MediaCodec input surface and hands that same instance to every
 * caller; the lock makes creation happen once even when threads race on first use.
 */
package unnamed;

import android.media.MediaCodec;
import android.view.Surface;

public final class InputSurfaceHolder implements SurfaceSource {
    public final SurfaceOwner owner;
    public Surface inputSurface;
    public final Object lock;

    public InputSurfaceHolder(SurfaceOwner owner) {
        this.owner = owner;
        this.lock = new Object();
    }

    public final Surface getInputSurface() {
        synchronized (this.lock) {
            if (this.inputSurface == null) {
                this.inputSurface = MediaCodec.createPersistentInputSurface();
            }
            return this.inputSurface;
        }
    }
}
