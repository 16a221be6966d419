/*
 * Checks under Robolectric that AudioRoutingManager's proximity listening follows its start and
 * stop calls, by counting the listeners on a shadow SensorManager that has a proximity sensor
 * added.
 */
package live.videosdk.rtc.android.lib.audio

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class AudioRoutingManagerTest {

    /** A stop turns the proximity sensor off; enabling it after the next start listens again. */
    @Test
    fun proximityEnabledAfterARestartListensToTheSensor() {
        val app = RuntimeEnvironment.getApplication()
        val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // The added proximity sensor gives the manager a sensor to register its listener on.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY))
        val manager = AudioRoutingManager(app)
        manager.start(null)
        manager.setProximityEnabled(true)
        manager.stop()
        // Zero after stop: no proximity listener is left registered from the enable before it.
        assertEquals(0, shadowOf(sensors).listeners.size)

        manager.start(null)
        manager.setProximityEnabled(true)
        // Exactly one listener, so the second enable registers afresh without stacking on a
        // leftover registration; the closing stop clears it.
        assertEquals(1, shadowOf(sensors).listeners.size)
        manager.stop()
    }
}
