package live.videosdk.rtc.android.permission

import android.content.Context

/** Hears how a permission check ended. */
abstract class PermissionHandler {
    /** Every permission asked for is granted. */
    abstract fun onGranted()

    /** The user refused [deniedPermissions]. */
    open fun onDenied(context: Context, deniedPermissions: ArrayList<String>) {}
}
