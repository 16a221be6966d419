package live.videosdk.rtc.android.permission

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import live.videosdk.rtc.android.internal.logging.SdkLog

/**
 * Checks runtime permissions and asks the user for the missing ones through
 * [Permissions.RequestActivity], which reports the answer to the handler.
 */
object Permissions {
    /** How the request is presented. */
    class Options

    private const val EXTRA_PERMISSIONS = "permissions"

    // The check waiting for the user's answer; a newer check replaces it.
    @Volatile private var pending: PermissionHandler? = null

    fun check(
        context: Context,
        permissions: Array<String>,
        rationale: String?,
        options: Options?,
        handler: PermissionHandler,
    ) {
        val missing = permissions.filter {
            context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
        }.distinct()
        if (missing.isEmpty()) {
            handler.onGranted()
            return
        }
        SdkLog.d("Permissions", "asking for $missing${rationale?.let { " ($it)" } ?: ""}")
        pending = handler
        val intent = Intent(context, RequestActivity::class.java)
            .putExtra(EXTRA_PERMISSIONS, missing.toTypedArray())
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /** A window-less activity that shows the system permission dialog and reports its answer. */
    class RequestActivity : Activity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            val asked = intent.getStringArrayExtra(EXTRA_PERMISSIONS)
            if (asked.isNullOrEmpty()) finish() else requestPermissions(asked, REQUEST_CODE)
        }

        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            val handler = pending
            pending = null
            val denied = ArrayList(permissions.filterIndexed { i, _ -> grantResults.getOrNull(i) != PackageManager.PERMISSION_GRANTED })
            if (denied.isEmpty()) handler?.onGranted() else handler?.onDenied(this, denied)
            finish()
        }

        private companion object {
            const val REQUEST_CODE = 7301
        }
    }
}
