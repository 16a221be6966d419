package live.videosdk.rtc.android.internal.capture

import android.hardware.camera2.CameraCharacteristics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import live.videosdk.rtc.android.ScreenFlash
import live.videosdk.rtc.android.internal.logging.SdkLog

/**
 * Runs the capture from inside a flash, with the flash already lit.
 *
 * The flash goes on *before* the capture call and off *after* it, so the frame
 * is taken with the device lit. The torch is used when [camera] has a flash
 * unit; otherwise [screenFlash] is used for a front-facing camera. With a null
 * [camera] nothing is lit.
 */
internal class CaptureFlashSequencer(
    private val camera: CameraCapture?,
    private val screenFlash: ScreenFlash?,
) {
    /**
     * Run [capture] with the flash around it, returning whatever it returned.
     *
     * The light is switched on, [EXPOSURE_SETTLE_MS] is waited so exposure can
     * adjust, then [capture] runs. The light is switched off again in a
     * `finally`, whether the settle delay or the capture completes or throws.
     * A camera with no flash unit and no ScreenFlash for a front camera captures
     * unlit.
     */
    suspend fun <T> withFlash(capture: suspend () -> T): T {
        val cam = camera
        // The torch takes precedence: a front camera with a flash unit never uses the screen
        // flash.
        if (cam != null && cam.hasFlashUnit()) {
            // Switched on before the try, so if this call throws, no off call runs.
            cam.setTorch(true)
            return try {
                // The delay is inside the try, so cancellation during the settle still turns the
                // torch off.
                delay(EXPOSURE_SETTLE_MS)
                capture()
            } finally {
                cam.setTorch(false)
            }
        }
        val screen = screenFlash
        if (screen != null && cam != null && cam.currentFacing == CameraCharacteristics.LENS_FACING_FRONT) {
            // The screen flash is shown and hidden on the main thread; hiding
            // is not cancellable so the screen is always restored.
            withContext(Dispatchers.Main) { screen.show() }
            return try {
                delay(EXPOSURE_SETTLE_MS)
                capture()
            } finally {
                withContext(NonCancellable + Dispatchers.Main) { screen.hide() }
            }
        }
        SdkLog.w(TAG, "no flash unit and no ScreenFlash for this camera; capturing unlit")
        // Runs without the settle delay.
        return capture()
    }

    private companion object {
        const val TAG = "CaptureFlash"

        /** Time given to exposure to adjust to the light before capturing. */
        const val EXPOSURE_SETTLE_MS = 500L
    }
}
