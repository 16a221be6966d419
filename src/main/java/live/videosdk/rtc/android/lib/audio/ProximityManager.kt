/*
 * Turns proximity sensor readings into a near/far flag and reports each change to an Observer.
 * start registers this class as the sensor listener, onSensorChanged recomputes the flag for each
 * reading, and stop unregisters it and clears the flag. isStarted makes a repeated start or stop a
 * no-op.
 */
package live.videosdk.rtc.android.lib.audio

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import live.videosdk.rtc.android.internal.logging.SdkLog

/**
 * Manages proximity sensor state to determine if the device is near the user's face.
 */
class ProximityManager(
    context: Context,
    private val observer: Observer
) : SensorEventListener {

    fun interface Observer {
        fun onProximityChanged(isNear: Boolean)
    }

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Null on devices without a proximity sensor, in which case start returns without registering.
     */
    private val proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)

    private var isStarted = false
    
    private var _isNear = false
    val isNear: Boolean get() = _isNear

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_PROXIMITY) {
            val distance = event.values[0]
            // With no sensor the fallback is Float.MAX_VALUE, so only NEAR_THRESHOLD decides.
            val maxRange = proximitySensor?.maximumRange ?: Float.MAX_VALUE
            
            val wasNear = _isNear
            // Near only when the reading is below both the sensor's max range and the threshold
            _isNear = distance < maxRange && distance < NEAR_THRESHOLD
            
            // The observer fires only on transitions. For example, readings 0, 0, 8 give one call
            // with true and then one with false.
            if (wasNear != _isNear) {
                SdkLog.d(TAG, "Proximity changed: near=$_isNear")
                observer.onProximityChanged(_isNear)
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    fun start() {
        if (isStarted) return
        if (proximitySensor == null) {
            SdkLog.w(TAG, "Proximity sensor not available")
            return
        }
        
        SdkLog.d(TAG, "Starting ProximityManager")
        sensorManager.registerListener(
            this,
            proximitySensor,
            SensorManager.SENSOR_DELAY_NORMAL,
            Handler(Looper.getMainLooper())
        )
        isStarted = true
    }

    fun stop() {
        if (!isStarted) return
        SdkLog.d(TAG, "Stopping ProximityManager")
        sensorManager.unregisterListener(this)
        // The flag is cleared without calling the observer, so a listener that last saw true is
        // not told.
        _isNear = false
        isStarted = false
    }

    companion object {
        private const val TAG = "VSDK_Audio:Proximity"
        private const val NEAR_THRESHOLD = 5.0f
    }
}
