/*
 * Turns telephony state broadcasts into external-call events on the active room. Each broadcast's
 * state is compared with the last one seen, and the transition picks the event: RINGING reports
 * ringing, the first OFFHOOK reports an answered call, and IDLE reports either a hangup or a
 * rejected incoming call. The call-tracking state sits in the companion object, so every receiver
 * instance shares it.
 */
package live.videosdk.rtc.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import live.videosdk.rtc.android.internal.logging.SdkLog
import live.videosdk.rtc.android.lib.CallType
import live.videosdk.rtc.android.listeners.RoomEventListener

/**
 * Relays phone-state broadcasts to the active room's external-call listeners.
 */
public class PhoneCallBroadcastReceiver :
    BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val state = intent.getStringExtra(TelephonyManager.EXTRA_STATE) ?: return
        val previous = lastState
        // A repeated state is dropped, so each transition fires at most one event.
        if (state == previous) return
        lastState = state
        SdkLog.i(TAG, "onReceive state=$state previous=$previous inCall=$inCall")

        fun externalEvent(event: (RoomEventListener) -> Unit) {
            Room.activeRoom()?.dispatchExternal(event)
        }

        when (state) {
            TelephonyManager.EXTRA_STATE_RINGING ->
                externalEvent { listener -> listener.onExternalCallRinging(CallType.INCOMING) }

            // The first OFFHOOK marks the call as answered: coming from
            // RINGING means incoming, otherwise outgoing.
            TelephonyManager.EXTRA_STATE_OFFHOOK ->
                if (!inCall) {
                    inCall = true
                    // Example: RINGING then OFFHOOK gives INCOMING; IDLE then OFFHOOK gives
                    // OUTGOING.
                    val type = if (previous == TelephonyManager.EXTRA_STATE_RINGING)
                        CallType.INCOMING
                    else
                        CallType.OUTGOING
                    callType = type
                    externalEvent { listener -> listener.onExternalCallAnswered(type) }
                }

            TelephonyManager.EXTRA_STATE_IDLE -> {
                // The type is kept from the answer step so the hangup can report it.
                val origin = callType
                if (inCall) {
                    externalEvent { listener -> listener.onExternalCallHangup(origin) }
                } else if (previous == TelephonyManager.EXTRA_STATE_RINGING) {
                    externalEvent { listener -> listener.onExternalCallRejected(CallType.INCOMING) }
                }
                inCall = false
            }
        }
    }

    private companion object {
        private const val TAG = "PhoneCallRx"

        @Volatile
        private var inCall: Boolean = false

        @Volatile
        private var lastState: String? = null

        /**
         * Read only on hangup; it holds the type of the last answered call.
         */
        @Volatile
        private var callType: CallType = CallType.INCOMING
    }
}
