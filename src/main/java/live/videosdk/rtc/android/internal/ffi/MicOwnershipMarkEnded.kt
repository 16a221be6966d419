/*
 * Function object that marks a custom stream track as ended by calling the track's own markEnded.
 */
package live.videosdk.rtc.android.internal.ffi

import live.videosdk.rtc.android.CustomStreamTrack

private object MicOwnershipMarkEnded : (CustomStreamTrack) -> Unit {
    override fun invoke(track: CustomStreamTrack) {
        track.markEnded()
    }
}
