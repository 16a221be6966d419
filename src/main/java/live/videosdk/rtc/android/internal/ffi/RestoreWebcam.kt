package live.videosdk.rtc.android.internal.ffi

import live.videosdk.rtc.android.internal.logging.SdkLog
import org.json.JSONObject

/**
 * Restarts camera capture with the given constraints, then asks the
 * room to restore the webcam. The result holds the native return code.
 */
internal suspend fun VideoSDKClient.restoreWebcam(
    width: Int? = null,
    height: Int? = null,
    fps: Int? = null,
    facing: String? = null,
    deviceId: String? = null,
    rebuiltConfig: JSONObject? = null,
): Result<Int> {
    SdkLog.i(
        "Client",
        "restoreWebcam(${width}x${height}@${fps}, facing=$facing, deviceId=$deviceId)",
    )
    return runCatching {
        // Capture restart and the published mark share cameraLock, so other users of the lock see
        // them as one step.
        synchronized(cameraLock) {
            startCameraCapture(width, height, fps, facing, deviceId)
            // Camera is back — mark the ownership token as published.
            cameraOwnership.markPublished()
        }
        val rc = VideoSDKBridge.nativeRoomRestoreWebcamWithMeta(
            mediaMeta(
                android.Manifest.permission.CAMERA,
                null,
                rebuiltConfig,
            ),
        )
        // Only negative codes count as errors; zero or positive codes come back as success.
        if (rc < 0L) VideoSDKErrorHydrator.throwIfError(rc)
        rc
    }.onFailure { SdkLog.e("Client", "restoreWebcam failed", it) }
}
