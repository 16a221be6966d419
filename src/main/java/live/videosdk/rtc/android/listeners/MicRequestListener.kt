package live.videosdk.rtc.android.listeners

/**
 * Answers another participant's request to turn on this participant's microphone: accepting
 * turns it on, rejecting leaves it off.
 */
interface MicRequestListener {
    fun accept()

    fun reject()
}
