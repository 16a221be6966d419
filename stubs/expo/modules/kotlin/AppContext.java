// Stands in for Expo's AppContext (expo.modules.kotlin): only the activity currently in front.
package expo.modules.kotlin;

import android.app.Activity;

public class AppContext {
    private final Activity currentActivity;

    public AppContext(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }
}
