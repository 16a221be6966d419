package live.videosdk.rtc.android.internal.capture

import android.view.Surface

import live.videosdk.rtc.android.internal.logging.SdkLog

/**
 * The app-designated local view surface slot.
 *
 * The app sets it when its local view's surface exists and clears it when the surface is
 * destroyed; a registered listener is told about every change. The surface is never released
 * here — the app owns it.
 */
internal object LocalPreviewSurface {
    private const val TAG = "LocalPreviewSurface"

    @Volatile private var surface: Surface? = null

    /** Fired (on the caller's thread) whenever the surface changes. */
    @Volatile private var listener: ((Surface?) -> Unit)? = null

    /** The currently registered local view surface, or null when none is set. */
    fun current(): Surface? = surface

    /** App-facing setter. Pass null when the surface is destroyed. */
    fun set(s: Surface?) {
        val prev = surface
        // Setting the same surface again, including null over null, neither logs nor notifies.
        if (prev === s) return
        surface = s
        SdkLog.i(TAG, "preview surface ${if (s == null) "cleared" else "registered"} (was=${if (prev == null) "null" else "set"})")
        // Runs on the setter's thread after the slot is updated, so current() already returns s.
        listener?.invoke(s)
    }

    /** Register the listener notified on every change. */
    fun setListener(cb: ((Surface?) -> Unit)?) {
        listener = cb
    }

    /** Clear the slot only if [s] is still the registered surface. */
    fun clearIf(s: Surface?) {
        // Stops a stale surface's destroy callback from clearing a newer surface registered since.
        if (s != null && surface === s) {
            set(null)
        }
    }
}
