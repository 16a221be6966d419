package live.videosdk.rtc.android

import live.videosdk.rtc.android.internal.ffi.VideoSDKBridge
import live.videosdk.rtc.android.internal.ffi.VideoSDKErrorHydrator

// Uploads base-64 file data through the native bridge and returns the bridge's response.
internal class UploadBase64FileBlock(
    private val base64Data: String,
    private val token: String,
    private val fileName: String,
) {
    operator fun invoke(): String {
        // A bridge exception is discarded here and treated the same as an empty result.
        val result = runCatching {
            VideoSDKBridge.nativeUploadBase64File(base64Data, token, fileName)
        }.getOrNull()
        if (result.isNullOrEmpty()) {
            VideoSDKErrorHydrator.throwIfError(-1)
        }

        return result!!
    }


}
