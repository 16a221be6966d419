package live.videosdk.rtc.android.internal.capture

private const val TAG = "ScreenShare"

/**
 * Used when no size or rate is given; 1280×720 at 15 fps.
 */
private const val DEFAULT_WIDTH = 1280
private const val DEFAULT_HEIGHT = 720
private const val DEFAULT_FPS = 15

private const val VIRTUAL_DISPLAY_DPI = 400
private const val VIRTUAL_DISPLAY_FLAGS = 3
