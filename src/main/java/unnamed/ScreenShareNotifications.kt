package unnamed

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build

/*
 * The notification steps of the screen-share foreground service (ScreenShareService), over the
 * platform's NotificationChannel, Notification.Builder and Service.startForeground.
 */

/** Id, name and importance of the screen-share notification channel. */
object NotificationChannelHelper {
    private const val CHANNEL_ID = "videosdk-screenshare"
    private const val CHANNEL_NAME = "Screen sharing"

    /** The channel if it was created before, else null. */
    fun getChannel(nm: NotificationManager): NotificationChannel? = nm.getNotificationChannel(CHANNEL_ID)

    /** A new channel, not yet registered. LOW importance: shown without sound or heads-up. */
    fun create(): NotificationChannel =
        NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW)

    /** The ongoing notification is a status, not unread content, so the launcher shows no badge for it. */
    fun setUp(channel: NotificationChannel) {
        channel.setShowBadge(false)
    }

    /** From API 26 a service started in the background must be started as a foreground service. */
    fun startForegroundService(context: Context, intent: Intent) {
        context.startForegroundService(intent)
    }
}

/** Step before the channel is built. */
object ChannelSupport {
    /**
     * The platform channel classes need nothing set up first: the caller has already checked for
     * API 26, where they exist. Kept as the step the service runs before it builds the channel.
     */
    fun prepare() {}
}

/** Settings of the channel beyond its importance. */
object ChannelConfigurer {
    /** The notification says that the screen is being recorded, so it shows in full on the lock screen. */
    fun configure(channel: NotificationChannel) {
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    }
}

/** Enters the foreground with the media-projection service type, which screen capture needs from API 29. */
object ForegroundServiceHelper {
    /** Same id as ScreenShareService's own startForeground below API 29; startForeground rejects 0. */
    private const val NOTIFICATION_ID = 50593

    fun startForeground(service: Service, notification: Notification) {
        service.startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
    }
}

/**
 * Collects the parts of a notification and builds it with [Notification.Builder] for [channelId]
 * (the channel is ignored below API 26). The icon and flags are set on [notification].
 */
class NotificationBuilder(private val context: Context, private val channelId: String) {
    /** Carries the small icon and the flags into [build]. */
    val notification = Notification()
    var contentTitle: CharSequence? = null
    var contentText: CharSequence? = null
    var category: String? = null
    /** One of the Notification.PRIORITY_* values; used below API 26, where channels do not exist. */
    var priority: Int = 0

    /** Sets or clears [mask] in the notification's flags. */
    fun setFlag(mask: Int, value: Boolean) {
        notification.flags = if (value) notification.flags or mask else notification.flags and mask.inv()
    }

    @Suppress("DEPRECATION")
    fun build(): Notification {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, channelId)
        } else {
            Notification.Builder(context)
        }
        val built = builder
            .setSmallIcon(notification.icon)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setCategory(category)
            .setPriority(priority)
            .build()
        built.flags = built.flags or notification.flags
        return built
    }

    companion object {
        /** Longest text kept; longer text is cut so that a notification stays small over binder. */
        private const val MAX_TEXT_LENGTH = 5 * 1024

        fun clip(text: CharSequence?): CharSequence? =
            if (text != null && text.length > MAX_TEXT_LENGTH) text.subSequence(0, MAX_TEXT_LENGTH) else text
    }
}
