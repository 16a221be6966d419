package live.videosdk.rtc.android.lib.audio

import android.content.Context
import android.content.pm.PackageManager
import java.util.concurrent.CopyOnWriteArraySet
import live.videosdk.rtc.android.internal.logging.SdkLog

/**
 * Which audio outputs can be routed to right now: the loudspeaker, the earpiece on devices that
 * can make phone calls, a wired headset ([WiredHeadsetManager]) and a Bluetooth headset
 * ([BluetoothManager]). Every change is reported to the listener set with [setListener].
 */
class DeviceInventory(context: Context) {

    private val context = context.applicationContext

    /** Only phones have an earpiece. */
    private val hasEarpiece =
        this.context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)

    @Volatile
    private var listener: (() -> Unit)? = null

    /**
     * Devices a route to failed. They stay out of the available set until they connect again
     * (external devices) or until the inventory restarts.
     */
    private val unavailable = CopyOnWriteArraySet<AudioDevice>()

    /**
     * The external device (wired or Bluetooth) that connected last; null when none is connected.
     * The policy prefers it when both are connected.
     */
    @Volatile
    var lastConnectedExternal: AudioDevice? = null
        private set

    private val wiredHeadsetManager = WiredHeadsetManager(this.context, object : WiredHeadsetManager.Observer {
        override fun onWiredHeadsetChanged(isConnected: Boolean) {
            onExternalChanged(AudioDevice.WIRED_HEADSET, isConnected)
        }
    })

    private val bluetoothManager = BluetoothManager(this.context) { isConnected ->
        onExternalChanged(AudioDevice.BLUETOOTH, isConnected)
    }

    private fun onExternalChanged(device: AudioDevice, isConnected: Boolean) {
        // A new connection may succeed where the last route failed.
        unavailable.remove(device)
        if (isConnected) {
            lastConnectedExternal = device
        } else if (lastConnectedExternal == device) {
            // Fall back to the other external device if it is still connected.
            lastConnectedExternal = connectedExternal().firstOrNull()
        }
        listener?.invoke()
    }

    private fun connectedExternal(): List<AudioDevice> = buildList {
        if (wiredHeadsetManager.isConnected) add(AudioDevice.WIRED_HEADSET)
        if (bluetoothManager.isConnected) add(AudioDevice.BLUETOOTH)
    }

    fun getAvailableDevices(): Set<AudioDevice> {
        val devices = LinkedHashSet<AudioDevice>()
        devices.add(AudioDevice.SPEAKER_PHONE)
        if (hasEarpiece) devices.add(AudioDevice.EARPIECE)
        devices.addAll(connectedExternal())
        devices.removeAll(unavailable)
        return devices
    }

    /** Called on every change of the available devices. */
    fun setListener(listener: () -> Unit) {
        this.listener = listener
    }

    fun setOnBluetoothPermissionDeniedListener(listener: BluetoothManager.PermissionDeniedListener?) {
        bluetoothManager.setPermissionDeniedListener(listener)
    }

    /** Drops [device] after a failed route and re-reports, so that routing moves elsewhere. */
    fun markDeviceUnavailable(device: AudioDevice) {
        SdkLog.d(TAG, "Marking $device unavailable")
        if (unavailable.add(device)) listener?.invoke()
    }

    fun start() {
        unavailable.clear()
        wiredHeadsetManager.start()
        bluetoothManager.start()
        // Devices already connected at start have no connect order; wired is taken first.
        if (lastConnectedExternal == null) lastConnectedExternal = connectedExternal().firstOrNull()
    }

    fun stop() {
        wiredHeadsetManager.stop()
        bluetoothManager.stop()
        lastConnectedExternal = null
    }

    companion object {
        private const val TAG = "VSDK_Audio:Inventory"
    }
}
