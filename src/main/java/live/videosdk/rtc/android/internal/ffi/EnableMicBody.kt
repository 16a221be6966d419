/*
 * Turns on the local microphone, either from the SDK's own capture or a supplied custom track, and
 * then tells the native room to publish it. Ownership changes made under micLock are rolled back
 * from a pre-call snapshot if any step fails.
 */
package live.videosdk.rtc.android.internal.ffi

import android.Manifest
import live.videosdk.rtc.android.CustomStreamTrack
import live.videosdk.rtc.android.internal.logging.SdkLog

// ── ENABLE MIC ────────────────────────────────────────────────────────
internal suspend fun VideoSDKClient.enableMicBody(track: CustomStreamTrack?): Result<Unit> {
    SdkLog.i("Client", "enableMic(track=${track != null})")

    // A non-null refusal result ends the call early, before any capture or ownership state is
    // touched.
    publishRefusal("enableMic")?.let { return it }

    // Taken outside runCatching so the failure handler can restore exactly the state seen before
    // this call.
    val snapshot = micOwnership.snapshot()
    return runCatching {
        synchronized(micLock) {
            // Read before starting capture, so publish can tell whether the microphone was already
            // running beforehand.
            val wasRunning = micCapture?.isRunning == true
            startMicCapture(push = true)
            micOwnership.publish(track, wasRunning)
        }
        VideoSDKErrorHydrator.throwIfError(
            VideoSDKBridge.nativeRoomEnableMicWithMeta(
                mediaMeta(permission = Manifest.permission.RECORD_AUDIO, track = track)
            )
        )
    }.onFailure { err ->
        // Report the failure and roll back the ownership published above.
        reportMicFailure(err)
        synchronized(micLock) {
            micOwnership.revertPublish(track, snapshot)
        }
    }
}
