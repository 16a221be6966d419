package live.videosdk.rtc.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import live.videosdk.rtc.android.internal.logging.SdkLog
import live.videosdk.rtc.android.lib.VideoSDKError
import live.videosdk.rtc.android.lib.VideoSDKException

/**
 * Implementation of [Room.enableScreenShare].
 */
internal class StartScreenShareBlock(
    private val withAudio: Boolean,
    private val profileName: String,
    private val multiStream: Boolean,
    private val width: Int,
    private val height: Int,
    private val room: Room,
    private val data: Intent,
) {
    // Returns a VideoSDKException if a screen share is already running (a capture
    // exists and the local participant has a share stream), or null otherwise.
    // Used before the service starts and again after the wait that follows it.
    private fun shareRefusal(room: Room): VideoSDKException? {
        if (room.client.screenShareCapture != null &&
            room.localParticipantImpl.streams.values.any { it.kind == MediaType.SHARE }
        ) {
            val error = VideoSDKError.ERROR_ALREADY_IN_REQUESTED_STATE
            return VideoSDKException(
                error.code,
                error.name,
                "Screen sharing is already enabled. Disable it before enabling it again.",
            )
        }
        return null
    }

    /**
     * Throws if there is no app context, a share is already running, the share was ended during
     * the wait, consent was not granted, or enabling fails. Returns normally, with no share
     * running, when the capture stops while enabling.
     */
    suspend operator fun invoke() {
        SdkLog.d("Compat.Room", "startScreenShare(audio=$withAudio, profile=$profileName, multiStream=$multiStream, capture=${width}x${height})")

        val ctx = VideoSDK.appContextOrNull() ?: run {
            SdkLog.w("Compat.Room", "enableScreenShare: appContext null — call VideoSDK.initialize() first")
            val error = VideoSDKError.ERROR_MEDIA_NOT_READY
            throw VideoSDKException(error.code, error.name,
                "appContext null — call VideoSDK.initialize() first")
        }

        // Refuse before starting the service.
        shareRefusal(room)?.let { throw it }

        // The service is started before getMediaProjection is called, and the wait below gives it
        // time to come up.
        ScreenShareService.start(ctx)

        // Set when the share is refused; the cleanup then leaves the service alone.
        var shareRefused = false
        var projection: MediaProjection? = null
        // Cleared once the capture-stopped path below takes over ending the share;
        // the cleanup in the catch is then skipped.
        var shouldCleanupOnThrow = true

        try {
            // Brief pause after starting the service.
            delay(1500L)

            // The share was ended during the wait; don't open a capture for it.
            if (room.shareEndRequested) {
                val error = VideoSDKError.ERROR_OPERATION_ABORTED
                throw VideoSDKException(
                    error.code,
                    error.name,
                    "The screen share was ended before it started.",
                )
            }

            // Re-check after the wait.
            shareRefusal(room)?.let { shareRefused = true; throw it }

            // Consume the pending track if it carries this consent Intent.
            val stashed = VideoSDK.pendingScreenShareTrack
            // Identity comparison: only a pending track holding this exact Intent instance is
            // cleared, and a different pending consent stays in place.
            if (stashed?.screenShareIntent === data) {
                VideoSDK.pendingScreenShareTrack = null
            }

            // Get the MediaProjection from the consent Intent.
            val mp = ctx.getSystemService(Context.MEDIA_PROJECTION_SERVICE)
                as? MediaProjectionManager
            // A throwing call becomes null and is reported as denied consent.
            val granted = mp?.let { runCatching { it.getMediaProjection(Activity.RESULT_OK, data) }.getOrNull() }
            if (granted == null) {
                SdkLog.w("Compat.Room", "startScreenShare: getMediaProjection returned null")
                val error = VideoSDKError.ERROR_GET_DISPLAY_MEDIA_PERMISSION_DENIED
                throw VideoSDKException(error.code, error.name,
                    "MediaProjection consent not granted")
            }
            projection = granted

            // Start MediaProjection-based capture.
            room.client.enableScreenShare(
                granted,
                profileName,
                multiStream,
                width,
                height,
                room::endScreenShareExternally,
            )
                .onFailure { e ->
                    SdkLog.e("Compat.Room", "client.enableScreenShare failed", e)
                    // A share that is already running or in progress counts as refused.
                    if (e is VideoSDKException) {
                        // These codes mean another share owns the capture and the service, so the
                        // cleanup must not disable or stop them.
                        shareRefused =
                            e.code == VideoSDKError.ERROR_ALREADY_IN_REQUESTED_STATE.code ||
                            e.code == VideoSDKError.ERROR_OPERATION_IN_PROGRESS.code
                        throw e
                    }
                    // Any other failure is wrapped, keeping its message or falling back to the
                    // error's own message.
                    val error = VideoSDKError.ERROR_SCREENSHARE_PRODUCE_FAILED
                    throw VideoSDKException(
                        error.code,
                        error.name,
                        e.message ?: error.message,
                    )
                }

            // Verify the capture is still running after enabling.
            val capture = room.client.screenShareCapture
            if (capture == null || !capture.isRunning()) {
                SdkLog.w("Compat.Room", "startScreenShare: capture stopped while enabling, ending the share")
                // If ending the share throws, the catch skips its cleanup and rethrows.
                shouldCleanupOnThrow = false

                // End the share on the main thread.
                withContext(Dispatchers.Main) {
                    room.endScreenShareExternally()
                }
                // Stop the projection too.
                try { granted.stop() } catch (_: Throwable) { /* ignore */ }
                // The caller cannot tell this outcome from a started share.
                return
            }
            if (withAudio) {
                room.client.startSystemAudioCapture(granted)
            }
        } catch (t: Throwable) {
            // Each undo step is wrapped so one failure does not skip the rest, and the original
            // throwable is rethrown. NonCancellable lets the undo run in a cancelled coroutine too.
            if (shouldCleanupOnThrow) withContext(NonCancellable + Dispatchers.Main) {
                // A refused share must not touch the service.
                if (!shareRefused) {
                    // Undo the capture only once a projection was obtained.
                    if (projection != null) {
                        runCatching { room.client.stopSystemAudioCapture() }
                        runCatching { room.client.disableScreenShare() }
                    }
                    runCatching { ScreenShareService.stop(ctx) }
                }
                // The projection obtained here is stopped even for a refused share, since nothing
                // else holds it.
                runCatching { projection?.stop() }
            }
            throw t
        }
    }

}
