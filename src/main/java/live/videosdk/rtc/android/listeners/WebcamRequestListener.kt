package live.videosdk.rtc.android.listeners

/**
 * Answers another participant's request to turn on this participant's camera: accepting turns
 * it on, rejecting leaves it off.
 */
interface WebcamRequestListener {
    fun accept()

    fun reject()
}
