package live.videosdk.rtc.android.internal.ffi

import live.videosdk.rtc.android.internal.logging.SdkLog

/** `activePresenterId`. A native failure is logged and yields an empty id. */
internal suspend fun VideoSDKClient.fetchActivePresenterId(): String =
  try {
    // Catching Throwable turns native link errors into an empty id as well.
    VideoSDKBridge.nativeRoomGetActivePresenterId() ?: ""
  } catch (t: Throwable) {
    SdkLog.e("Client", "activePresenterId threw", t)
    ""
  }
