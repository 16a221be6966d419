package live.videosdk.rtc.android

/** Camera flash setting. */
enum class CaptureFlash { OFF, ON }
