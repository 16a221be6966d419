package unnamed;

import android.app.Activity;

import com.facebook.react.bridge.Promise;

import live.videosdk.rncore.VideoSDKRoomModule;

/**
 * Defers a VideoSDKRoomModule call so it can run later, for example on another thread, with the
 * captured activity and promise.
 */
public final class RoomTask implements Runnable {
    public final int mode;
    public final Activity activity;
    public final VideoSDKRoomModule module;
    public final Promise promise;

    public RoomTask(Activity activity, VideoSDKRoomModule videoSDKRoomModule, Promise promise, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.module = videoSDKRoomModule;
        this.promise = promise;
    }

    @Override
    public final void run() {
        int i = this.mode;
        Promise promise = this.promise;
        VideoSDKRoomModule videoSDKRoomModule = this.module;
        Activity activity = this.activity;
        // Mode 0 asks for a screen capture for a new track; every other value for a share.
        switch (i) {
            case 0:
                videoSDKRoomModule.requestTrackScreenCapture(activity, promise);
                return;
            default:
                videoSDKRoomModule.requestShareScreenCapture(activity, promise);
                return;
        }
    }
}
