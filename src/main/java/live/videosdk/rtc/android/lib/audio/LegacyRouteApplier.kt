package live.videosdk.rtc.android.lib.audio

import android.content.Context
import android.media.AudioManager
import live.videosdk.rtc.android.internal.logging.SdkLog

/**
 * Below API 31: routes with the speakerphone switch and Bluetooth SCO. A plugged wired headset
 * takes over from the earpiece by itself, so wired and earpiece both turn the speakerphone off.
 * The OS cannot be asked what it routes to, so [activeDevice] is the last device applied.
 */
@Suppress("DEPRECATION")
class LegacyRouteApplier(context: Context) : AudioRouteApplier {

    private val audioManager = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    @Volatile
    override var activeDevice: AudioDevice = AudioDevice.NONE
        private set

    @Volatile
    private var modeChangedListener: (() -> Unit)? = null
    @Volatile
    private var routeFailedListener: ((AudioDevice) -> Unit)? = null
    private var scoStarted = false

    override fun apply(device: AudioDevice) {
        when (device) {
            AudioDevice.NONE -> {
                release()
                return
            }
            AudioDevice.BLUETOOTH -> {
                audioManager.isSpeakerphoneOn = false
                val started = runCatching {
                    audioManager.startBluetoothSco()
                    audioManager.isBluetoothScoOn = true
                }
                if (started.isFailure) {
                    SdkLog.w(TAG, "startBluetoothSco failed", started.exceptionOrNull())
                    routeFailedListener?.invoke(device)
                    return
                }
                scoStarted = true
            }
            else -> {
                stopSco()
                audioManager.isSpeakerphoneOn = device == AudioDevice.SPEAKER_PHONE
            }
        }
        activeDevice = device
        SdkLog.d(TAG, "Routed to $device")
    }

    private fun stopSco() {
        if (!scoStarted) return
        scoStarted = false
        audioManager.isBluetoothScoOn = false
        audioManager.stopBluetoothSco()
    }

    override fun release() {
        stopSco()
        audioManager.isSpeakerphoneOn = false
        activeDevice = AudioDevice.NONE
    }

    /** There is no mode-change callback below API 31, so the listener hears the changes made here. */
    override fun forceMode(mode: Int) {
        if (audioManager.mode == mode) return
        audioManager.mode = mode
        modeChangedListener?.invoke()
    }

    override fun setOnModeChangedListener(listener: (() -> Unit)?) {
        modeChangedListener = listener
    }

    override fun setOnRouteFailedListener(listener: ((AudioDevice) -> Unit)?) {
        routeFailedListener = listener
    }

    /** Leaves the OS as before routing: no listeners, speakerphone and SCO off, normal mode. */
    override fun destroy() {
        modeChangedListener = null
        routeFailedListener = null
        release()
        forceMode(AudioManager.MODE_NORMAL)
    }

    companion object {
        private const val TAG = "VSDK_Audio:Legacy"
    }
}
