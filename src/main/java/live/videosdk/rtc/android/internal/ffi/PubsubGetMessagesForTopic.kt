package live.videosdk.rtc.android.internal.ffi

import live.videosdk.rtc.android.internal.logging.SdkLog

/** Get the pubsub messages for [topic]; falls back to "[]" if the native call throws. */
suspend fun pubsubGetMessagesForTopic(topic: String): String =
    try { VideoSDKBridge.nativePubsubGetMessagesForTopic(topic) }
    catch (t: Throwable) { SdkLog.e("Client", "pubsubGetMessagesForTopic threw", t); "[]" }
