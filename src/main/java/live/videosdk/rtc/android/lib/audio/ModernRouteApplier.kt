/*
 * Converts between the library's AudioDevice values and the OS communication devices in both
 * directions. apply looks for the offered device whose type maps to the requested value and asks
 * the OS to select it. If no device matches or the OS refuses, it reports the failure through the
 * route-failed listener instead of throwing, and NONE clears the choice. The mode listener is
 * wrapped in an OS listener that runs on the main thread, with at most one wrapper registered at a
 * time.
 */
package live.videosdk.rtc.android.lib.audio

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import live.videosdk.rtc.android.internal.logging.SdkLog

/**
 * API 31+: routes by choosing the communication device among the ones the OS offers
 * ([AudioManager.setCommunicationDevice]); [activeDevice] reads back the OS's current choice.
 */
class ModernRouteApplier(context: Context) : AudioRouteApplier {

    private val context = context.applicationContext
    private val audioManager = this.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    @Volatile
    private var routeFailedListener: ((AudioDevice) -> Unit)? = null
    private var osModeListener: AudioManager.OnModeChangedListener? = null

    /**
     * A chosen OS device whose type maps to nothing reads as NONE, the same as no choice at all.
     */
    override val activeDevice: AudioDevice
        get() = audioManager.communicationDevice?.let { toAudioDevice(it.type) } ?: AudioDevice.NONE

    override fun apply(device: AudioDevice) {
        if (device == AudioDevice.NONE) {
            release()
            return
        }
        // Takes the first offered device that maps to the request: with both a USB headset and
        // wired headphones offered, WIRED_HEADSET gets whichever the OS lists first.
        val info = audioManager.availableCommunicationDevices.firstOrNull { toAudioDevice(it.type) == device }
        // An exception from setCommunicationDevice counts like a false return. When no device
        // matched, the call is never made.
        val routed = info != null && runCatching { audioManager.setCommunicationDevice(info) }.getOrDefault(false)
        if (!routed) {
            SdkLog.w(TAG, "setCommunicationDevice($device) failed (offered=${info != null})")
            // Nothing is thrown and nothing is cleared here, so the device the OS had chosen
            // before stays selected.
            routeFailedListener?.invoke(device)
            return
        }
        SdkLog.d(TAG, "Routed to $device")
    }

    override fun release() {
        audioManager.clearCommunicationDevice()
    }

    /**
     * Unlike the legacy applier, this has no same-mode check and no direct listener call; the OS
     * mode listener registered below reports the change.
     */
    override fun forceMode(mode: Int) {
        audioManager.mode = mode
    }

    override fun setOnModeChangedListener(listener: (() -> Unit)?) {
        // Removes the previous wrapper first, so repeated calls never leave two OS listeners;
        // passing null only unregisters.
        osModeListener?.let { audioManager.removeOnModeChangedListener(it) }
        osModeListener = null
        if (listener != null) {
            val osListener = AudioManager.OnModeChangedListener { listener() }
            audioManager.addOnModeChangedListener(context.mainExecutor, osListener)
            osModeListener = osListener
        }
    }

    override fun setOnRouteFailedListener(listener: ((AudioDevice) -> Unit)?) {
        routeFailedListener = listener
    }

    /** Leaves the OS as before routing: no listeners, no chosen device, normal mode. */
    override fun destroy() {
        // Listeners go first, so the MODE_NORMAL reset below reaches no listener.
        setOnModeChangedListener(null)
        routeFailedListener = null
        release()
        forceMode(AudioManager.MODE_NORMAL)
    }

    companion object {
        private const val TAG = "VSDK_Audio:Modern"

        /** TYPE_BLE_HEADSET (26) and TYPE_BLE_SPEAKER (27) count as Bluetooth, as in [BluetoothManager]. */
        internal fun toAudioDevice(type: Int): AudioDevice = when (type) {
            // Any type outside these cases and Bluetooth maps to NONE, and apply treats NONE as
            // release, so such devices are never chosen.
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> AudioDevice.EARPIECE
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> AudioDevice.SPEAKER_PHONE
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_USB_DEVICE -> AudioDevice.WIRED_HEADSET
            else -> if (BluetoothManager.isBluetooth(type)) AudioDevice.BLUETOOTH else AudioDevice.NONE
        }
    }
}
