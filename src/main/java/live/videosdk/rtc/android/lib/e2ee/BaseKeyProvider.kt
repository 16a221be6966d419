/*
 * Default KeyProvider that holds per-participant keys in keyMap and one shared key as bytes.
 */
package live.videosdk.rtc.android.lib.e2ee

import android.util.Log
import live.videosdk.rtc.android.VideoSDK

open class BaseKeyProvider : KeyProvider {
    internal val keyMap: HashMap<String, String> = HashMap()
    var sharedKey : ByteArray? = null
    override fun removeKey(participantId: String) {
        // Only the SDK's active provider routes removal through VideoSDK. Any other instance just
        // drops its local map entry.
        if (VideoSDK.keyProvider === this) {
            VideoSDK.setParticipantKey(participantId, null)
        } else {
            keyMap.remove(participantId)
        }
    }

    override fun setSharedKey(key: String) {
        // An empty key leaves the previous sharedKey unchanged.
        if(key.isNotEmpty()){
            sharedKey = key.toByteArray()
        }else {
            Log.e("","Key can't be Null or Empty")
        }
    }
}
