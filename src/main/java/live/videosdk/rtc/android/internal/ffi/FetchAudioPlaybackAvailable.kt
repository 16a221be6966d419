package live.videosdk.rtc.android.internal.ffi

import live.videosdk.rtc.android.internal.logging.SdkLog

/** `audioPlaybackAvailable`. A native failure is logged and yields 0. */
internal suspend fun VideoSDKClient.fetchAudioPlaybackAvailable(): Int =
  try {
    VideoSDKBridge.nativeAudioPlaybackAvailable()
  } catch (t: Throwable) {
    // Any Throwable, Errors included, is swallowed, and callers then see 0.
    SdkLog.e("Client", "audioPlaybackAvailable threw", t)
    0
  }
