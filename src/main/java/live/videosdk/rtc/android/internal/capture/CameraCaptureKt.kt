package live.videosdk.rtc.android.internal.capture

private const val TAG = "Camera"

/**
 * Length of the orientation window, in milliseconds.
 */
private const val ORIENTATION_WINDOW_MS: Long = 300
