package live.videosdk.rtc.android.internal.ffi

import live.videosdk.rtc.android.internal.logging.SdkLog

/**
 * Passes [name] and [version] to the native room attributes.
 * Returns the native return code, or -1 if the native call threw.
 */
internal suspend fun VideoSDKClient.setAttributes(name: String, version: String): Int {
    SdkLog.i("Client", "setAttributes(name=${name}, version=${version})")
    // Any Throwable is logged and turned into -1, so this function never throws to callers.
    return runCatching {
        VideoSDKBridge.nativeRoomSetAttributes(name, version)
    }.getOrElse {
        SdkLog.e("Client", "setAttributes threw", it)
        -1
    }
}
