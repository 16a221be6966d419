/*
 * When an activity is created, it is null-checked and then passed to
 * ActivityInitializer.initialize.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;

public final class ActivityCreatedCallback extends ActivityLifecycleAdapter {
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        activity.getClass();
        ActivityInitializer.initialize(activity);
    }
}
