/*
 * Starts CameraCapture at 640x480 and 10 fps on a faked front camera, checks that it opens and
 * captures, and stops it whatever the outcome.
 */
package live.videosdk.rtc.android.internal.capture

import android.Manifest
import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class CameraCaptureTest {

    /** Below 15 fps the auto-exposure range must still be valid, or the session is never configured. */
    @Test
    fun startsAtTenFps() {
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // The camera permission and the camera itself must be in place before CameraCapture is
        // built and started.
        shadowOf(manager).addCamera("0", characteristics)

        val capture = CameraCapture(context, 640, 480, 10)
        capture.start(CameraCharacteristics.LENS_FACING_FRONT)
        try {
            // awaitOpen waits up to 5000 ms, and the test expects null from it for a camera that
            // opened.
            assertNull(capture.awaitOpen(5_000))
            assertTrue(capture.isCapturing)
        } finally {
            // Stopping in finally releases the camera even when an assertion fails.
            capture.stop()
        }
    }
}
