/*
 * Turns on the camera, either from SDK capture configured by the optional size, fps, facing and
 * device arguments or from a custom track, and then asks the native room to publish it. Camera
 * ownership is updated under cameraLock and restored from a snapshot if capture or the native call
 * fails.
 */
package live.videosdk.rtc.android.internal.ffi

import android.Manifest
import live.videosdk.rtc.android.CustomStreamTrack
import live.videosdk.rtc.android.internal.logging.SdkLog

// ── ENABLE WEBCAM ─────────────────────────────────────────────────────
internal suspend fun VideoSDKClient.enableWebcamBody(
    width: Int?,
    height: Int?,
    fps: Int?,
    facing: String?,
    deviceId: String?,
    track: CustomStreamTrack?,
): Result<Unit> {
    SdkLog.i(
        "Client",
        "enableWebcam(${width}x$height@$fps, facing=$facing, deviceId=$deviceId, " +
            "track=${track != null})",
    )

    publishRefusal("enableWebcam")?.let { return it }

    // Captured before runCatching so the failure handler can revert to the pre-call ownership.
    val snapshot = cameraOwnership.snapshot()
    return runCatching {
        synchronized(cameraLock) {
            // startCameraCapture returns whether the camera was already running, and publish uses
            // that value.
            val wasRunning = startCameraCapture(
                width,
                height,
                fps,
                facing,
                deviceId,
            )
            cameraOwnership.publish(track, wasRunning)
        }
        // multiStream comes from the custom track, so it is null when no track is given.
        VideoSDKErrorHydrator.throwIfError(
            VideoSDKBridge.nativeRoomEnableWebcamWithMeta(
                mediaMeta(
                    permission = Manifest.permission.CAMERA,
                    track = track,
                    multiStream = track?.multiStream,
                )
            )
        )
    }.onFailure { err ->
        // Log the failure and roll back the ownership published above.
        SdkLog.e("Client", "enableWebcam failed", err)
        synchronized(cameraLock) {
            cameraOwnership.revertPublish(track, snapshot)
        }
    }
}
