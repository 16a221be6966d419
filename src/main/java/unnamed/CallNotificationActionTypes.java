package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;
import android.media.Ringtone;
import android.os.Build;
import android.os.VibrationEffect;

/** Creates and configures the incoming-call channel that CallNotificationBuilder posts to. */
final class ChannelHelper {
    static final String CHANNEL_ID = "connect_calls_incoming";

    static NotificationChannel getChannel(NotificationManager manager) {
        return manager.getNotificationChannel(CHANNEL_ID);
    }

    // Calls must break through, so the channel is created with high importance.
    static NotificationChannel createChannel() {
        return new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_HIGH);
    }

    static void setName(NotificationChannel channel) {
        channel.setName("Incoming calls");
    }

    static void enableLights(NotificationChannel channel) {
        channel.enableLights(true);
    }

    static void enableVibration(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    // The pattern repeats from its start until the vibrator is cancelled, as a ringing phone does.
    static VibrationEffect vibrationPattern(long[] timings) {
        return VibrationEffect.createWaveform(timings, 0);
    }
}

final class ChannelSetup {
    // Nothing has to be prepared before the channel is created: ChannelHelper applies every
    // setting itself. The call stays as the point where such preparation would go.
    static void ensureInitialized() {
    }
}

/** Posts through the system NotificationManager. */
final class CompatNotifier {
    final NotificationManager manager;

    CompatNotifier(Context context) {
        manager = context.getSystemService(NotificationManager.class);
    }

    void notify(String tag, int id, Notification notification) {
        manager.notify(tag, id, notification);
    }
}

final class CallPerson {
    String name;
}

final class CallStyle {
    int callType;
    CallPerson person;
    PendingIntent answerIntent;
    PendingIntent declineIntent;
    boolean isVideo;
}

/**
 * Collects the fields of a notification and builds it through Notification.Builder. The icon and
 * flags are kept on {@link #notification} and carried over to the built one.
 */
final class CallNotificationBuilder {
    // Longer texts are cut, as the system would only drop them.
    private static final int MAX_TEXT_LENGTH = 5 * 1024;

    final Notification notification = new Notification();
    CharSequence contentTitle;
    CharSequence contentText;
    String category;
    int priority;
    int visibility;
    PendingIntent contentIntent;
    PendingIntent fullScreenIntent;
    private final Context context;
    private final String channelId;
    private CallStyle style;

    CallNotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    static CharSequence textOf(String text) {
        if (text != null && text.length() > MAX_TEXT_LENGTH) {
            return text.subSequence(0, MAX_TEXT_LENGTH);
        }
        return text;
    }

    void setFlag(int mask, boolean value) {
        notification.flags = value ? notification.flags | mask : notification.flags & ~mask;
    }

    void setStyle(CallStyle style) {
        this.style = style;
    }

    @SuppressWarnings("deprecation")
    Notification build() {
        Notification.Builder builder = new Notification.Builder(context, channelId)
                .setSmallIcon(notification.icon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setCategory(category)
                .setPriority(priority)
                .setVisibility(visibility)
                .setContentIntent(contentIntent)
                .setFullScreenIntent(fullScreenIntent, (notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0);
        if (style != null) {
            // Call style exists from API 31; before it the call gets plain decline and answer
            // actions.
            if (Build.VERSION.SDK_INT >= 31 && style.callType == 1) {
                Person caller = new Person.Builder().setName(style.person.name).build();
                builder.setStyle(Notification.CallStyle.forIncomingCall(caller, style.declineIntent, style.answerIntent).setIsVideo(style.isVideo));
            } else {
                builder.addAction(new Notification.Action.Builder(null, "Decline", style.declineIntent).build());
                builder.addAction(new Notification.Action.Builder(null, "Answer", style.answerIntent).build());
            }
        }
        Notification built = builder.build();
        built.flags |= notification.flags;
        return built;
    }
}

final class PlaybackHelper {
    // The ringtone loops until stopCallAlert stops it.
    static void prepareRingtone(Ringtone ringtone) {
        ringtone.setLooping(true);
    }
}
