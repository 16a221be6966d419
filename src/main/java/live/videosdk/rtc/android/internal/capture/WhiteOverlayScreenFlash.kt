/*
 * Lights the user's face by laying a warm-white view over the whole activity window and forcing
 * window brightness to full, and undoes both on hide(). A non-null overlay marks the flash as
 * shown, so a repeated show() does nothing and a hide() without a show() returns at once. The
 * activity is held weakly and skipped once it is finishing or destroyed. Both methods change the
 * view hierarchy and window attributes, so they must run on the main thread.
 */
package live.videosdk.rtc.android.internal.capture

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import java.lang.ref.WeakReference
import live.videosdk.rtc.android.ScreenFlash

internal class WhiteOverlayScreenFlash(activity: Activity) : ScreenFlash {
    private val activityRef: WeakReference<Activity> = WeakReference(activity)
    private var overlay: View? = null
    /**
     * Brightness in place before show(), restored by hide(); BRIGHTNESS_OVERRIDE_NONE means the
     * system setting.
     */
    private var savedBrightness: Float = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE

    override fun show() {
        val activity = activityRef.get()?.takeUnless { it.isFinishing || it.isDestroyed } ?: return
        // Without this guard, a second show() would save the forced full brightness and hide()
        // could never undo it.
        if (overlay != null) return
        val root = activity.window.decorView as? android.view.ViewGroup ?: return
        val view = View(activity).apply { setBackgroundColor(WARM_WHITE) }
        root.addView(
            view,
            android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            ),
        )
        overlay = view
        val attrs = activity.window.attributes
        savedBrightness = attrs.screenBrightness
        attrs.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
        activity.window.attributes = attrs
    }

    override fun hide() {
        val view = overlay ?: return
        // Cleared first so a repeated hide() returns early.
        overlay = null
        (view.parent as? android.view.ViewGroup)?.removeView(view)
        // If the activity has been collected, its window is gone and there is no brightness to
        // restore.
        activityRef.get()?.let { activity ->
            val attrs = activity.window.attributes
            attrs.screenBrightness = savedBrightness
            activity.window.attributes = attrs
        }
    }

    private companion object {
        /** Warm white with a faint peach tint. */
        const val WARM_WHITE = 0xFFFFF4E0.toInt()
    }
}
