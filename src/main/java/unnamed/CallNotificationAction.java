/*
 * Carries out the call-notification operations selected by actionId, all through one invoke entry
 * point. Action 0 creates the incoming-call channel if needed and posts a call-style notification
 * with open, answer and decline actions. Action 1 cancels a call's notification, and action 2
 * starts the ringtone and vibration. Actions 3 and 4 report full-screen-intent permission and the
 * launch intent's payload. Any other id treats its input as an Intent and forwards its parsed
 * payload as an "onAction" event. Actions 1 and 2 share ringtone, caller id and vibrator state
 * held statically on the ConnectCallNotifier singleton.
 */
package unnamed;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;

import expo.modules.connectcallnotification.CallActionReceiver;
import expo.modules.connectcallnotification.ConnectCallNotificationModule;

import java.util.Map;
import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class CallNotificationAction implements Function1 {
    /**
     * Picks the branch in invoke. Values 0 to 4 expect an Object[] argument list, and every other
     * value expects an Intent.
     */
    public final int actionId;
    public final ConnectCallNotificationModule module;

    public CallNotificationAction(ConnectCallNotificationModule module, int actionId) {
        this.actionId = actionId;
        this.module = module;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object input) {
        // Each getClass() call below only forces a NullPointerException when its value is null, so
        // a missing argument fails before any work is done.
        switch (this.actionId) {
            case 0:
                // Argument order is call id, caller name, video flag (Boolean), then body text. A
                // wrong type fails with ClassCastException.
                Object[] callArgs = (Object[]) input;
                callArgs.getClass();
                Object callIdArg = callArgs[0];
                Object callerNameArg = callArgs[1];
                Object videoArg = callArgs[2];
                String text = (String) callArgs[3];
                boolean isVideo = ((Boolean) videoArg).booleanValue();
                String callerName = (String) callerNameArg;
                String callId = (String) callIdArg;
                ConnectCallNotificationModule showModule = this.module;
                Context context = showModule.getContext();
                callId.getClass();
                callerName.getClass();
                text.getClass();
                // Notification channels exist only from API 26. The channel is built only when
                // ChannelHelper.getChannel returns null, so an existing channel is left unchanged.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                    if (ChannelHelper.getChannel(notificationManager) == null) {
                        ChannelSetup.ensureInitialized();
                        NotificationChannel channel = ChannelHelper.createChannel();
                        ChannelHelper.setName(channel);
                        ChannelHelper.enableLights(channel);
                        ChannelHelper.enableVibration(channel);
                        channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
                        notificationManager.createNotificationChannel(channel);
                    }
                }
                Log.d("ConnectCallNotif", "show call=" + callId + " video=" + isVideo + " id=" + callId.hashCode() + " enabled=" + new CompatNotifier(context).manager.areNotificationsEnabled());
                // The call id's hash is both the notification id and the base request code. Open
                // uses id, answer id+1 and decline id+2, so the three PendingIntents stay
                // distinct; for a hash of 100 they are 100, 101 and 102.
                int notificationId = callId.hashCode();
                Intent openIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                PendingIntent launchAction;
                // Without a launch intent for this package, launchAction stays null and the whole
                // notification is skipped, yet Unit is still returned.
                if (openIntent == null) {
                    launchAction = null;
                } else {
                    openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    openIntent.putExtra("connectCallAction", "open");
                    openIntent.putExtra("connectCallId", callId);
                    // FLAG_UPDATE_CURRENT replaces the extras of a matching earlier PendingIntent,
                    // so a repeated call id carries the latest values.
                    launchAction = PendingIntent.getActivity(context, notificationId, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                }
                if (launchAction != null) {
                    // A second intent instance is fetched so the "answer" extras do not overwrite
                    // the "open" extras already captured above.
                    Intent answerIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                    PendingIntent answerAction;
                    if (answerIntent == null) {
                        answerAction = null;
                    } else {
                        answerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        answerIntent.putExtra("connectCallAction", "answer");
                        answerIntent.putExtra("connectCallId", callId);
                        answerAction = PendingIntent.getActivity(context, notificationId + 1, answerIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    }
                    if (answerAction != null) {
                        // Decline goes to CallActionReceiver as a broadcast carrying the DECLINE
                        // action and call id, so declining does not bring the app forward.
                        PendingIntent broadcast = PendingIntent.getBroadcast(context, callId.hashCode() + 2, new Intent(context, CallActionReceiver.class).setAction("expo.modules.connectcallnotification.DECLINE").putExtra("connectCallId", callId), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        CallPerson person = new CallPerson();
                        person.name = callerName;
                        CallNotificationBuilder callNotificationBuilder = new CallNotificationBuilder(context, "connect_calls_incoming");
                        // The notification uses the application's own icon.
                        int icon = context.getApplicationInfo().icon;
                        callNotificationBuilder.notification.icon = icon;
                        callNotificationBuilder.contentTitle = CallNotificationBuilder.textOf(callerName);
                        callNotificationBuilder.contentText = CallNotificationBuilder.textOf(text);
                        callNotificationBuilder.category = "call";
                        callNotificationBuilder.priority = Notification.PRIORITY_MAX;
                        callNotificationBuilder.visibility = Notification.VISIBILITY_PUBLIC;
                        // Ongoing and not auto-cancelled, so tapping or swiping does not remove
                        // it; it stays until cancelled by id, as action 1 does.
                        callNotificationBuilder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
                        callNotificationBuilder.setFlag(Notification.FLAG_AUTO_CANCEL, false);
                        callNotificationBuilder.contentIntent = launchAction;
                        // The same open intent serves as the full-screen intent, so a locked or
                        // idle device launches the app directly.
                        callNotificationBuilder.fullScreenIntent = launchAction;
                        callNotificationBuilder.setFlag(Notification.FLAG_HIGH_PRIORITY, true);
                        // Throws NullPointerException with this message if getBroadcast returned
                        // null.
                        Objects.requireNonNull(broadcast, "declineIntent is required");
                        CallStyle callStyle = new CallStyle();
                        // An empty caller name throws IllegalArgumentException through
                        // Errors.illegalArgument, so nothing is posted.
                        if (TextUtils.isEmpty(callerName)) {
                            Errors.illegalArgument("person must have a non-empty a name");
                            return null;
                        }
                        callStyle.callType = 1;
                        callStyle.person = person;
                        callStyle.answerIntent = answerAction;
                        callStyle.declineIntent = broadcast;
                        callStyle.isVideo = isVideo;
                        callNotificationBuilder.setStyle(callStyle);
                        Notification notification = callNotificationBuilder.build();
                        // FLAG_INSISTENT is set on the built notification, so its sound repeats
                        // until the notification is cancelled or the user opens the shade.
                        notification.flags |= Notification.FLAG_INSISTENT;
                        // A SecurityException from posting is logged and swallowed, so the caller
                        // still gets Unit.
                        try {
                            new CompatNotifier(context).notify(null, notificationId, notification);
                        } catch (SecurityException e) {
                            Log.w("ConnectCallNotif", "notify refused", e);
                        }
                    }
                }
                return Unit.INSTANCE;
            // Argument 0 is the call id whose notification is cancelled.
            case 1:
                Object[] cancelArgs = (Object[]) input;
                cancelArgs.getClass();
                String cancelId = (String) cancelArgs[0];
                // ensureInstance must run before instance is read.
                ConnectCallNotifier.ensureInstance();
                ConnectCallNotifier notifier = ConnectCallNotifier.instance;
                ConnectCallNotificationModule cancelModule = this.module;
                notifier.cancelCallNotification(cancelModule.getContext(), cancelId);
                return Unit.INSTANCE;
            case 2:
                Object[] ringArgs = (Object[]) input;
                ringArgs.getClass();
                String ringId = (String) ringArgs[0];
                ConnectCallNotifier.ensureInstance();
                ConnectCallNotifier ringNotifier = ConnectCallNotifier.instance;
                ConnectCallNotificationModule ringModule = this.module;
                Context ringContext = ringModule.getContext();
                // Locking the notifier serialises the checks and writes of the static callerId,
                // ringtone and vibrator fields between concurrent ring requests.
                synchronized (ringNotifier) {
                    ringId.getClass();
                    // An alert that is already playing for the same call is left alone.
                    boolean alreadyRinging = false;
                    // The current alert counts only when the ids match and the stored ringtone is
                    // still playing. Otherwise a fresh one is started.
                    if (ringId.equals(ConnectCallNotifier.callerId)) {
                        Ringtone ringtone = ConnectCallNotifier.ringtone;
                        alreadyRinging = ringtone != null && ringtone.isPlaying();
                    }
                    if (!alreadyRinging) {
                        // Any earlier alert is stopped first, so only one ringtone plays at a
                        // time.
                        ringNotifier.stopCallAlert(null);
                        try {
                            Ringtone newRingtone = RingtoneManager.getRingtone(ringContext, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
                            if (newRingtone != null) {
                                newRingtone.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
                                // prepareRingtone is called only on API 28 and above.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                    PlaybackHelper.prepareRingtone(newRingtone);
                                }
                                newRingtone.play();
                                // State is recorded only after play() returns, so the
                                // already-ringing check on a later call sees this ringtone.
                                ConnectCallNotifier.ringtone = newRingtone;
                                ConnectCallNotifier.callerId = ringId;
                                Vibrator vibrator = ringContext.getSystemService(Vibrator.class);
                                // The vibrator is stored only when the device has one and
                                // vibration was started.
                                if (vibrator != null && vibrator.hasVibrator()) {
                                    vibrator.vibrate(ChannelHelper.vibrationPattern(new long[]{0, 800, 1200}));
                                    ConnectCallNotifier.vibrator = vibrator;
                                }
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                }
                return Unit.INSTANCE;
            case 3:
                ((Object[]) input).getClass();
                ConnectCallNotificationModule permissionModule = this.module;
                Context permissionContext = permissionModule.getContext();
                // canUseFullScreenIntent exists only from API 34. Older versions report true
                // without checking.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    return Boolean.valueOf(true);
                }
                return Boolean.valueOf(permissionContext.getSystemService(NotificationManager.class).canUseFullScreenIntent());
            // Returns the payload parseIntent builds from the current activity's intent. With no
            // activity it passes null.
            case 4:
                ((Object[]) input).getClass();
                ConnectCallNotificationModule launchModule = this.module;
                Activity currentActivity = launchModule.getAppContext().getCurrentActivity();
                return ConnectCallNotificationModule.parseIntent(launchModule, currentActivity != null ? currentActivity.getIntent() : null);
            // The input is an Intent, typically a new one delivered to the app. An event is sent
            // only when parseIntent yields a payload.
            default:
                Intent intent = (Intent) input;
                intent.getClass();
                ConnectCallNotificationModule actionModule = this.module;
                Map payload = ConnectCallNotificationModule.parseIntent(actionModule, intent);
                if (payload != null) {
                    actionModule.sendEvent("onAction", payload);
                }
                return Unit.INSTANCE;
        }
    }
}
