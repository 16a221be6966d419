package live.videosdk.rtc.android.lib.audio

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import live.videosdk.rtc.android.internal.logging.SdkLog

/**
 * Tracks whether a Bluetooth audio output (SCO, A2DP or LE audio) is connected and may be routed
 * to. From API 31 that needs BLUETOOTH_CONNECT: without it a connected headset is not offered and
 * the [PermissionDeniedListener] is told instead.
 */
class BluetoothManager(
    context: Context,
    private val observer: Observer
) {

    fun interface Observer {
        fun onBluetoothChanged(isConnected: Boolean)
    }

    /** Fired when a Bluetooth output is connected but BLUETOOTH_CONNECT is not granted. */
    fun interface PermissionDeniedListener {
        fun onPermissionDenied()
    }

    private val context = context.applicationContext
    private val audioManager = this.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    @Volatile
    private var _isConnected = false
    /** A usable Bluetooth output is connected (and, from API 31, the permission is granted). */
    val isConnected: Boolean get() = _isConnected

    @Volatile
    private var permissionDeniedListener: PermissionDeniedListener? = null

    /** A Bluetooth output is connected, permitted or not; the denial is reported when it appears. */
    private var present = false

    private var isStarted = false

    /** Every connect or disconnect of an output re-checks. */
    private val deviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) = refresh()
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) = refresh()
    }

    fun setPermissionDeniedListener(listener: PermissionDeniedListener?) {
        permissionDeniedListener = listener
    }

    private fun refresh() {
        val wasPresent = present
        present = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any { isBluetooth(it.type) }
        val permitted = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        // Told once per connection, not on every callback for other outputs.
        if (present && !wasPresent && !permitted) {
            SdkLog.w(TAG, "Bluetooth output connected but BLUETOOTH_CONNECT not granted")
            permissionDeniedListener?.onPermissionDenied()
        }
        val connected = present && permitted
        // Only changes are passed on; the device callback also fires for unrelated outputs.
        if (connected != _isConnected) {
            _isConnected = connected
            SdkLog.d(TAG, "Bluetooth audio connected: $connected")
            observer.onBluetoothChanged(connected)
        }
    }

    fun start() {
        if (isStarted) return
        SdkLog.d(TAG, "Starting BluetoothManager")
        isStarted = true
        // Initial check, so the state is known before the first routing decision.
        refresh()
        // Callbacks run on the main thread, like the wired-headset broadcasts.
        audioManager.registerAudioDeviceCallback(deviceCallback, Handler(Looper.getMainLooper()))
    }

    fun stop() {
        if (!isStarted) return
        SdkLog.d(TAG, "Stopping BluetoothManager")
        audioManager.unregisterAudioDeviceCallback(deviceCallback)
        _isConnected = false
        present = false
        isStarted = false
    }

    companion object {
        private const val TAG = "VSDK_Audio:Bluetooth"

        /** TYPE_BLE_HEADSET (26) and TYPE_BLE_SPEAKER (27) are API 31 constants, compared by value. */
        internal fun isBluetooth(type: Int): Boolean =
            type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                type == AudioDeviceInfo.TYPE_BLE_HEADSET || type == AudioDeviceInfo.TYPE_BLE_SPEAKER
    }
}
