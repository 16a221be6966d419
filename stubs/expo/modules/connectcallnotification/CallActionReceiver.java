// Stands in for the app's own Expo module class CallActionReceiver (expo.modules.connectcallnotification),
// the receiver that a declined call's broadcast is addressed to. Callers only name its class.
package expo.modules.connectcallnotification;

public class CallActionReceiver {
}
