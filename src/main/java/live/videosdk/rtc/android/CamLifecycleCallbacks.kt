/*
 * Turns off the active room's camera when the tracked room Activity stops and turns it back on
 * when that Activity resumes, only while VideoSDK.enableActivityLifecycle is set. A shared
 * camPause object decides from the current camera state whether each transition should act. Camera
 * calls run as coroutines on VideoSDK.initScope. Destroying the tracked Activity clears
 * VideoSDK.roomActivity.
 */
package live.videosdk.rtc.android

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import live.videosdk.rtc.android.internal.lifecycle.CamLifecyclePause
import live.videosdk.rtc.android.internal.logging.SdkLog

/**
 * Auto-pauses the local camera when the host Activity is stopped and resumes
 * it when the Activity returns to the foreground, as long as
 * `enableActivityLifecycle` is set.
 */
internal class CamLifecycleCallbacks : Application.ActivityLifecycleCallbacks {

    /**
     * One instance serves both the stop and resume handlers, so both transitions consult the same
     * object.
     */
    val camPause = CamLifecyclePause()

    override fun onActivityResumed(activity: Activity) {
        if (!VideoSDK.enableActivityLifecycle) return
        val active = VideoSDK.roomActivity
        // With no recorded room Activity, events from any Activity pass; otherwise only the
        // recorded one, compared by identity, acts.
        if (active != null && active !== activity) return
        val room = Room.activeRoom() ?: return
        if (camPause.onResumed(room.isCamEnabled)) {
            SdkLog.d("Compat.VideoSDK", "ActivityResumed -> auto-enableCam (we turned it off)")
            VideoSDK.initScope.launch { autoEnableCam(room) }
        }
    }

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {
        if (!VideoSDK.enableActivityLifecycle) return
        val active = VideoSDK.roomActivity
        if (active != null && active !== activity) return
        val room = Room.activeRoom() ?: return
        if (camPause.onStopped(room.isCamEnabled)) {
            SdkLog.d("Compat.VideoSDK", "ActivityStopped -> auto-disableCam (was on)")
            VideoSDK.initScope.launch {
                runCatching { room.disableCam() }.onFailure {
                    // Cancellation is rethrown so cancelling initScope still propagates; any other
                    // failure is only logged and does not reach the Activity callback.
                    if (it is CancellationException) throw it
                    SdkLog.w("Compat.VideoSDK", "auto-disableCam failed", it)
                }
            }
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        // Compared by identity; clearing the reference stops a destroyed Activity being held and
        // lets events from any Activity pass the filters above.
        if (VideoSDK.roomActivity === activity) {
            SdkLog.d("Compat.VideoSDK", "ActivityDestroyed -> clearing meetingActivity ref")
            VideoSDK.roomActivity = null
        }
    }

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
}
