/*
 * Runnable that forwards a screen-capture request to a VideoSDKRoomModule with the stored activity
 * and promise, so the request runs wherever the runnable is posted.
 */
package unnamed;

import android.app.Activity;

import com.facebook.react.bridge.Promise;

import live.videosdk.rncore.VideoSDKRoomModule;

public final class RoomTask implements Runnable {
    public final int mode;
    public final Activity activity;
    public final VideoSDKRoomModule module;
    public final Promise promise;

    /**
     * Mode is the last constructor argument, though it is the field that selects the branch in
     * run.
     */
    public RoomTask(Activity activity, VideoSDKRoomModule videoSDKRoomModule, Promise promise, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.module = videoSDKRoomModule;
        this.promise = promise;
    }

    @Override
    public final void run() {
        // Mode 0 asks for a screen capture for a new track; every other value for a share.
        switch (mode) {
            case 0:
                module.requestTrackScreenCapture(activity, promise);
                return;
            default:
                module.requestShareScreenCapture(activity, promise);
                return;
        }
    }
}
