/*
 * Source of E2EE keys. The default removeKey acts only for VideoSDK's registered provider.
 */
package live.videosdk.rtc.android.lib.e2ee

import live.videosdk.rtc.android.VideoSDK

interface KeyProvider {
    fun setSharedKey(key: String)
    fun removeKey(participantId: String) {
        if(VideoSDK.keyProvider === this){
            VideoSDK.setParticipantKey(participantId,null)
        }
    }
}
