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
        // Mode 0 selects h; every other value selects d.
        switch (i) {
            case 0:
                VideoSDKRoomModule.h(activity, videoSDKRoomModule, promise);
                return;
            default:
                VideoSDKRoomModule.d(activity, videoSDKRoomModule, promise);
                return;
        }
    }
}
