/*
 * Drives CallNotificationAction under Robolectric against a real ConnectCallNotificationModule,
 * where the constructor's index picks what invoke does: 0 posts an incoming-call notification, 1
 * cancels one, 5 turns an intent into an event, and 4 returns null with no activity in front.
 * Posted notifications are read back from a shadow NotificationManager and events from the
 * module's sentEvents list. ConnectCallNotifier.callerId is static, so the tests that set it put
 * it back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import expo.modules.connectcallnotification.ConnectCallNotificationModule;
import expo.modules.kotlin.AppContext;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class CallNotificationActionTest {
    private Application app;
    private ConnectCallNotificationModule module;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The notification's intents open the app through its launcher activity.
        ComponentName launcher = new ComponentName(app, "unnamed.MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        module = new ConnectCallNotificationModule(app, new AppContext(null));
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
    }

    @Test
    public void showsIncomingCallAndCancelsItWithItsAlert() {
        // The arguments are call id, caller name, video flag and text.
        new CallNotificationAction(module, 0).invoke(new Object[] {"call-1", "Ada", true, "Video call"});

        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("connect_calls_incoming"));
        // The notification is posted with no tag under the call id's hashCode, so the same id
        // finds it again.
        Notification shown = notifications.getNotification(null, "call-1".hashCode());
        assertEquals("connect_calls_incoming", shown.getChannelId());
        assertEquals("Ada", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Video call", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Notification.CATEGORY_CALL, shown.category);
        // A full-screen intent, the CALL category and the CallStyle template mark it as an
        // incoming call, and the video flag passed as true shows up in EXTRA_CALL_IS_VIDEO.
        assertNotNull(shown.fullScreenIntent);
        assertEquals(Notification.CallStyle.class.getName(), shown.extras.getString(Notification.EXTRA_TEMPLATE));
        assertTrue(shown.extras.getBoolean(Notification.EXTRA_CALL_IS_VIDEO));
        // Masking with just these bits leaves any other flags the builder adds out of the check;
        // auto-cancel must be clear so that tapping the notification does not dismiss the call.
        int expected = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_INSISTENT | Notification.FLAG_HIGH_PRIORITY;
        assertEquals(expected, shown.flags & expected);
        assertEquals(0, shown.flags & Notification.FLAG_AUTO_CANCEL);

        // An alert of this call is stopped together with its notification (Robolectric has no
        // ringtone to ring, so the alert's call is set directly).
        ConnectCallNotifier.callerId = "call-1";
        // Cancelling call-1 removes its notification and clears callerId, because callerId names
        // the same call.
        new CallNotificationAction(module, 1).invoke(new Object[] {"call-1"});
        assertEquals(0, notifications.size());
        assertNull(ConnectCallNotifier.callerId);
    }

    @Test
    public void cancelOfAnotherCallLeavesTheAlert() {
        ConnectCallNotifier.callerId = "call-2";
        // The cancel still runs, but callerId stays "call-2" because it names another call.
        new CallNotificationAction(module, 1).invoke(new Object[] {"call-1"});
        assertEquals("call-2", ConnectCallNotifier.callerId);
        // callerId is static, so it is reset here to keep the next test from starting with a
        // leftover alert.
        ConnectCallNotifier.callerId = null;
    }

    @Test
    public void emptyCallerNamePostsNothing() {
        // The blank name is refused with IllegalArgumentException before anything is posted.
        assertThrows(IllegalArgumentException.class,
                () -> new CallNotificationAction(module, 0).invoke(new Object[] {"call-1", "", false, "Call"}));
        assertEquals(0, notifications.size());
    }

    @Test
    public void onlyCallIntentsBecomeActionEvents() {
        CallNotificationAction action = new CallNotificationAction(module, 5);
        // An intent without the call extras sends no event.
        action.invoke(new Intent(Intent.ACTION_VIEW));
        assertTrue(module.sentEvents.isEmpty());

        // The connectCallAction and connectCallId extras become the "action" and "callId" fields
        // of an "onAction" event.
        action.invoke(new Intent().putExtra("connectCallAction", "answer").putExtra("connectCallId", "call-1"));
        assertEquals(1, module.sentEvents.size());
        assertEquals("onAction", module.sentEvents.get(0).getFirst());
        Map<String, Object> body = module.sentEvents.get(0).getSecond();
        assertEquals("answer", body.get("action"));
        assertEquals("call-1", body.get("callId"));

        // With no activity in front there is no launch intent to read.
        assertNull(new CallNotificationAction(module, 4).invoke(new Object[0]));
    }
}
