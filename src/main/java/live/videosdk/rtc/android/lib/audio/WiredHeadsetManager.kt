/*
 * Tracks whether a wired or USB audio output is attached and reports plug broadcasts to an
 * Observer. start seeds isConnected from the current output device list, then registers a receiver
 * for headset plug broadcasts, which overwrites the flag and notifies. stop unregisters the
 * receiver but keeps the last flag value. isStarted makes a repeated start or stop a no-op.
 */
package live.videosdk.rtc.android.lib.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceInfo
import android.media.AudioManager
import live.videosdk.rtc.android.internal.logging.SdkLog

/**
 * Tracks whether a wired headset (3.5mm jack) or USB audio device is connected.
 */
class WiredHeadsetManager(
    context: Context,
    private val observer: Observer
) {

    interface Observer {
        fun onWiredHeadsetChanged(isConnected: Boolean)
    }

    /**
     * Receiver registration and unregistration both go through the application context.
     */
    private val context = context.applicationContext
    
    private var _isConnected = false
    val isConnected: Boolean get() = _isConnected

    private var isStarted = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (AudioManager.ACTION_HEADSET_PLUG == intent.action) {
                // A missing "state" extra defaults to 0 and is treated as disconnected. Only the
                // value 1 counts as connected.
                val state = intent.getIntExtra("state", 0)
                _isConnected = state == 1
                SdkLog.d(TAG, "Wired headset plug state changed: $_isConnected")
                // Notifies on every plug broadcast, even when the value did not change.
                observer.onWiredHeadsetChanged(_isConnected)
            }
        }
    }

    private fun checkInitiallyConnected(): Boolean {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        
        // Any one matching output device among the four types is enough to report connected.
        return devices.any { 
            it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
            it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
            it.type == AudioDeviceInfo.TYPE_USB_HEADSET ||
            it.type == AudioDeviceInfo.TYPE_USB_DEVICE
        }
    }

    fun start() {
        if (isStarted) return
        SdkLog.d(TAG, "Starting WiredHeadsetManager")
        
        // Initial check
        _isConnected = checkInitiallyConnected()
        
        val filter = IntentFilter(AudioManager.ACTION_HEADSET_PLUG)
        context.registerReceiver(receiver, filter)
        isStarted = true
    }

    fun stop() {
        if (!isStarted) return
        SdkLog.d(TAG, "Stopping WiredHeadsetManager")
        
        // If the receiver is not registered, the IllegalArgumentException is logged, and isStarted
        // is still reset afterwards.
        try {
            context.unregisterReceiver(receiver)
        } catch (e: IllegalArgumentException) {
            SdkLog.w(TAG, "Receiver was not registered")
        }
        isStarted = false
    }

    companion object {
        private const val TAG = "VSDK_Audio:Wired"
    }
}
