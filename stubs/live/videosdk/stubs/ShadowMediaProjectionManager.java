// Stand-in for the device's screen capture: the system's media projection service behind
// MediaProjectionManager, which turns the answer of its consent screen into a MediaProjection.
// On a device, a user who taps Start on that screen returns RESULT_OK with an Intent carrying the
// grant (a binder under MediaProjectionManager.EXTRA_MEDIA_PROJECTION); consentGranted() makes
// that Intent, and getMediaProjection gives a projection (ShadowMediaProjection) only for it, as
// the system does. Robolectric has neither part. Registered in robolectric.properties with
// shadows=live.videosdk.stubs.ShadowMediaProjectionManager,live.videosdk.stubs.ShadowMediaProjection.
package live.videosdk.stubs;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaProjectionManager.class)
public class ShadowMediaProjectionManager {

    /** The result data the consent screen returns when the user accepts: a fresh grant. */
    public static Intent consentGranted() {
        Bundle grant = new Bundle();
        grant.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Binder());
        return new Intent().putExtras(grant);
    }

    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
        // Like the system: nothing unless the consent was accepted and its answer carries a grant.
        Bundle extras = resultData == null ? null : resultData.getExtras();
        if (resultCode != Activity.RESULT_OK || extras == null || extras.getBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION) == null) {
            return null;
        }
        return new MediaProjection(ActivityThread.currentApplication(), null);
    }
}
