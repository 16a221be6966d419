package unnamed;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/** Activity lifecycle callbacks that ignore every event; subclasses override the ones they need. */
abstract class ActivityLifecycleAdapter implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}

/** How many activities ActivityInitializer has initialised in this process. */
final class ActivityTracker {
    static int state;
}

/** Readies each created activity: keeps it as the latest one and counts it. */
final class ActivityInitializer {
    // Weak, so the latest activity can still be collected once it is destroyed.
    static WeakReference<Activity> latest;

    static void initialize(Activity activity) {
        latest = new WeakReference<>(activity);
        ActivityTracker.state++;
    }
}
