package live.videosdk.rtc.android

import android.net.ConnectivityManager
import android.net.Network
import live.videosdk.rtc.android.internal.ffi.VideoSDKBridge

// Notifies the native room when a network becomes available or is lost.
internal class NetworkWatchCallback(
    private val connectivityManager: ConnectivityManager,
) : ConnectivityManager.NetworkCallback() {

    /**
     * Errors from the native call are swallowed so they never escape the connectivity callback.
     */
    override fun onAvailable(network: Network) {
        runCatching { VideoSDKBridge.nativeRoomNotifyNetworkAvailable() }
    }

    override fun onLost(network: Network) {
        // Only report the loss when no other network is still active.
        val active = connectivityManager.activeNetwork
        if (active != null && active != network) return
        // Errors from the native call are swallowed here too.
        runCatching { VideoSDKBridge.nativeRoomNotifyNetworkLost() }
    }
}
