package live.videosdk.rtc.android

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

import live.videosdk.rtc.android.internal.logging.SdkLog

import unnamed.ChannelConfigurer
import unnamed.ChannelSupport
import unnamed.ForegroundServiceHelper
import unnamed.NotificationBuilder
import unnamed.NotificationChannelHelper

/**
 * Foreground service kept running while the screen is shared. It has no binder and is
 * controlled through [Companion.start] and [Companion.stop].
 */
class ScreenShareService : Service() {

    /**
     * Returning null means binding is refused; only start/stop intents drive it.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        SdkLog.i(TAG, "onCreate")
        // The channel must exist before onStartCommand posts the notification on API 26 and later.
        ensureChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        SdkLog.i(TAG, "onStartCommand startId=$startId")
        // After startForegroundService, startForeground must follow promptly or the system stops
        // the service with an error.
        val notification = buildNotification()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundServiceHelper.startForeground(this, notification)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // The service is not recreated after its process is killed; start() must be called again.
        return START_NOT_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // User swiped the app from recents: end the share through the active room, or
        // stop the service directly when there is no room.
        val r = Room.activeRoom()
        SdkLog.i(TAG, "onTaskRemoved — app swiped away, ending the share (meeting=${r != null})")
        // With a room, this method does not stop the service itself; that is left to
        // endScreenShareExternally.
        if (r != null) {
            r.endScreenShareExternally()
        } else {
            stopForegroundCompat()
            stopSelf()
        }
        @Suppress("DEPRECATION")
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        SdkLog.i(TAG, "onDestroy")
        @Suppress("DEPRECATION")
        super.onDestroy()
    }

    /** Build the ongoing "sharing your screen" notification shown while the service is in the foreground. */
    private fun buildNotification(): Notification {
        val b = NotificationBuilder(this, CHANNEL_ID).apply {
            notification.icon = android.R.drawable.stat_notify_chat
            contentTitle = NotificationBuilder.clip("VideoSDK")
            contentText = NotificationBuilder.clip("VideoSDK is sharing your screen")
            setFlag(Notification.FLAG_ONGOING_EVENT, true)
            category = Notification.CATEGORY_SERVICE
            priority = Notification.PRIORITY_LOW
        }
        return b.build()
    }

    /** Create the screen-share notification channel if it does not exist yet (API 26+). */
    private fun ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // An existing channel is kept as it is, not reconfigured.
        if (NotificationChannelHelper.getChannel(nm) != null) return
        ChannelSupport.prepare()
        val channel = NotificationChannelHelper.create()
        NotificationChannelHelper.setUp(channel)
        ChannelConfigurer.configure(channel)
        nm.createNotificationChannel(channel)
    }

    private fun stopForegroundCompat() {
        // STOP_FOREGROUND_REMOVE also removes the ongoing notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    companion object {
        private const val TAG = "ScreenShareSvc"
        private const val CHANNEL_ID = "videosdk-screenshare"
        private const val CHANNEL_NAME = "Screen sharing"
        /**
         * startForeground rejects an id of 0, so this must stay non-zero.
         */
        private const val NOTIFICATION_ID = 50593

        /** Start the foreground service. */
        fun start(context: Context) {
            val intent = Intent(context, ScreenShareService::class.java)
            // Before API 26 a plain startService is enough; startForeground follows in
            // onStartCommand.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannelHelper.startForegroundService(context, intent)
            } else {
                context.startService(intent)
            }
        }

        /** Stop the foreground service. Safe to call when not running. */
        fun stop(context: Context) {
            val intent = Intent(context, ScreenShareService::class.java)
            // Any throwable from stopService is ignored, so stop() may be called when not running.
            try {
                context.stopService(intent)
            } catch (_: Throwable) {
                // Not running / already gone — fine.
            }
        }
    }
}
