package live.videosdk.rtc.android.listeners

import live.videosdk.rtc.android.Participant

/**
 * Listener for changes of a realtime store value.
 */
interface RealtimeStoreListener {
    /**
     * This is the only method and it has no default body. The value arrives as a raw String
     * together with the participant who set it.
     */
    fun onValueChanged(newValue: String, updatedBy: Participant)
}
