package live.videosdk.rtc.android.internal.ffi

import live.videosdk.rtc.android.internal.logging.SdkLog

/** Pin a peer; returns -1 if the native call throws. */
suspend fun pin(peerId: String, kind: String): Int =
    try { VideoSDKBridge.nativeParticipantPin(peerId, kind) }
    catch (t: Throwable) { SdkLog.e("Client", "pin threw", t); -1 }
