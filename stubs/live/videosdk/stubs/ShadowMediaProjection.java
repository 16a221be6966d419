// Stand-in for a granted MediaProjection (the device's screen capture), made by
// ShadowMediaProjectionManager. Its virtual display is a real Robolectric VirtualDisplay over the
// surface it is handed, made through the DisplayManager the projection was built with; nothing
// draws into it, since no screen is composited here. stop() reaches each registered Callback's
// onStop on its handler once, as the system reports a projection's end. It grants no system-audio
// capture (getProjection() stays null), so a share with audio runs without it. Registered in
// robolectric.properties with shadows=live.videosdk.stubs.ShadowMediaProjection.
package live.videosdk.stubs;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import java.util.LinkedHashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaProjection.class)
public class ShadowMediaProjection {
    private DisplayManager displays;
    private final Map<MediaProjection.Callback, Handler> callbacks = new LinkedHashMap<>();

    @Implementation
    protected void __constructor__(Context context, IMediaProjection impl, DisplayManager displays) {
        this.displays = displays;
    }

    @Implementation
    protected synchronized void registerCallback(MediaProjection.Callback callback, Handler handler) {
        callbacks.put(callback, handler != null ? handler : new Handler(Looper.getMainLooper()));
    }

    @Implementation
    protected synchronized void unregisterCallback(MediaProjection.Callback callback) {
        callbacks.remove(callback);
    }

    @Implementation
    protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
            Surface surface, VirtualDisplay.Callback callback, Handler handler) {
        return displays.createVirtualDisplay(name, width, height, dpi, surface, flags, callback, handler);
    }

    @Implementation
    protected synchronized void stop() {
        // A stopped projection reports its end once; later stops find no callbacks.
        callbacks.forEach((callback, handler) -> handler.post(callback::onStop));
        callbacks.clear();
    }
}
