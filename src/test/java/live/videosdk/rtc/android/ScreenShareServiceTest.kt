/*
 * Checks that ScreenShareService.start sends an intent for the service and that, once created and
 * started, the service runs in the foreground as a media projection service. It must post an
 * ongoing notification on a low-importance channel that it registers.
 */
package live.videosdk.rtc.android

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreenShareServiceTest {

    /** start() starts the service, which enters the foreground with its notification on its channel. */
    @Test
    fun startShowsTheOngoingNotification() {
        val app = RuntimeEnvironment.getApplication()
        ScreenShareService.start(app)
        // Under Robolectric, start only records a started-service intent, and nothing runs until
        // the service is built from that intent below.
        val intent = shadowOf(app).nextStartedService
        assertEquals(ScreenShareService::class.java.name, intent.component?.className)

        // Drives onCreate and then onStartCommand with flags 0 and start id 1, which is where the
        // service enters the foreground.
        val service = Robolectric.buildService(ScreenShareService::class.java, intent).create().startCommand(0, 1).get()
        val shadow = shadowOf(service)
        val notification = shadow.lastForegroundNotification
        assertEquals(50593, shadow.lastForegroundNotificationId)
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION, service.foregroundServiceType)
        assertEquals("videosdk-screenshare", notification.channelId)
        assertEquals("VideoSDK", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertNotEquals(0, notification.flags and Notification.FLAG_ONGOING_EVENT)

        // The channel is looked up by the same id the notification carries, so the two must agree.
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = nm.getNotificationChannel("videosdk-screenshare")
        assertEquals("Screen sharing", channel.name)
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.importance)
    }
}
