package live.videosdk.rtc.android

import java.util.concurrent.CancellationException

import live.videosdk.rtc.android.internal.logging.SdkLog

/**
 * Turns the camera on for [room] when an activity resumes. Failures are logged;
 * cancellation is rethrown so the enclosing job can finish.
 */
internal suspend fun autoEnableCam(room: Room) {
    try {
        room.enableCam()
    } catch (ce: CancellationException) {
        // Without this, the Throwable catch would swallow cancellation.
        throw ce
    } catch (t: Throwable) {
        // Other failures are only logged, and the caller sees no error.
        SdkLog.w("Compat.VideoSDK", "auto-enableCam failed", t)
    }
}
