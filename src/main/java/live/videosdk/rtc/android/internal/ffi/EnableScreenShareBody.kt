/*
 * Starts screen sharing from a MediaProjection: it builds a capture the first time, mirrors its
 * frames to the local self-view, sets the encoding profile, starts capturing, and then enables the
 * share in the native room. Any exception becomes a failed Result, except cancellation, which is
 * rethrown.
 */
package live.videosdk.rtc.android.internal.ffi

import android.media.projection.MediaProjection
import java.util.concurrent.CancellationException
import live.videosdk.rtc.android.Config
import live.videosdk.rtc.android.internal.capture.LocalShareTap
import live.videosdk.rtc.android.internal.capture.ScreenShareCapture
import live.videosdk.rtc.android.internal.logging.SdkLog

// ── ENABLE SCREEN SHARE ───────────────────────────────────────────────
internal suspend fun VideoSDKClient.enableScreenShareBody(
    profileName: String,
    multiStream: Boolean,
    projectionWidth: Int,
    projectionHeight: Int,
    onExternalStop: () -> Unit,
    projection: MediaProjection,
): Result<Unit> {
    SdkLog.i(
        "Client",
        "enableScreenShare(profile=$profileName, multiStream=$multiStream, " +
            "capture=${projectionWidth}x${projectionHeight})",
    )
    publishRefusal("enableScreenShare")?.let { return it }

    return runCatching {
        // An existing capture is reused as it is, so a later call's size and profile do not
        // rebuild it.
        if (screenShareCapture == null) {
            val profile = Config.getScreenShareProfiles().optJSONObject(profileName)
            // optInt yields 0 when the profile or its frameRate key is missing, which selects the
            // default constructor below.
            val frameRate = profile?.optInt("frameRate") ?: 0
            screenShareCapture =
                if (projectionWidth > 0 && projectionHeight > 0 && frameRate > 0) {
                    ScreenShareCapture(
                        appContext,
                        width = projectionWidth,
                        height = projectionHeight,
                        fps = frameRate,
                    )
                } else {
                    ScreenShareCapture(appContext)
                }
        }
        // Local share self-view: re-publish captured frames onto LocalShareTap.
        screenShareCapture?.setLocalTee { y, yStride, uv, uvStride, w, h ->
            LocalShareTap.publish(y, yStride, uv, uvStride, w, h)
        }
        // Wire the stop callback before the capture is started.
        screenShareCapture?.setOnProjectionStopped(onExternalStop)
        val encodingRc =
            VideoSDKBridge.nativeScreenShareSetEncodingProfile(profileName, multiStream)
        if (encodingRc != 0) {
            // A non-zero code is only logged, not treated as a failure.
            SdkLog.w("Client", "nativeScreenShareSetEncodingProfile($profileName) " +
                "returned $encodingRc")
        }
        // Capture starts before the native enable call, so frames are already flowing when the
        // share is announced.
        screenShareCapture?.start(projection)
        // The enable call goes through retryNative with the arguments 2 and 500L, and only its
        // final code is checked for errors.
        val code = retryNative("nativeRoomEnableScreenShare", 2, 500L) {
            VideoSDKBridge.nativeRoomEnableScreenShareWithMeta(mediaMeta(null, null))
        }
        VideoSDKErrorHydrator.throwIfError(code)
    }.onFailure {
        // java.util.concurrent.CancellationException is also the type Kotlin coroutines use for
        // cancellation, so rethrowing it keeps cancellation from being reported as an ordinary
        // failure.
        if (it is CancellationException) throw it
        SdkLog.e("Client", "enableScreenShare failed", it)
    }
}
