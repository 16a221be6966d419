// Stands in for the app's own Expo module ConnectCallNotificationModule
// (expo.modules.connectcallnotification): it holds a Context and an AppContext, reads the call
// extras that the notification's intents carry, and records the events it is asked to send.
package expo.modules.connectcallnotification;

import android.content.Context;
import android.content.Intent;

import expo.modules.kotlin.AppContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;

public class ConnectCallNotificationModule {
    // Java callers read the Kotlin companion and drop it; it holds nothing.
    public static ConnectCallNotificationModule Companion;

    // Every sendEvent call in order: event name and body.
    public final List<Pair<String, Map<String, Object>>> sentEvents = new ArrayList<>();
    private final Context context;
    private final AppContext appContext;

    public ConnectCallNotificationModule(Context context, AppContext appContext) {
        this.context = context;
        this.appContext = appContext;
    }

    public Context getContext() {
        return context;
    }

    public AppContext getAppContext() {
        return appContext;
    }

    /**
     * Turns an intent from the call notification into an event body {action, callId}: open and
     * answer carry their action as the "connectCallAction" extra, the decline broadcast as its
     * intent action. Any other intent, or none, gives null.
     */
    public static Map<String, Object> parseIntent(ConnectCallNotificationModule module, Intent intent) {
        if (intent == null) {
            return null;
        }
        String action = intent.getStringExtra("connectCallAction");
        if (action == null && "expo.modules.connectcallnotification.DECLINE".equals(intent.getAction())) {
            action = "decline";
        }
        if (action == null) {
            return null;
        }
        Map<String, Object> body = new HashMap<>();
        body.put("action", action);
        body.put("callId", intent.getStringExtra("connectCallId"));
        return body;
    }

    public void sendEvent(String name, Map<String, Object> body) {
        sentEvents.add(new Pair<>(name, body));
    }
}
