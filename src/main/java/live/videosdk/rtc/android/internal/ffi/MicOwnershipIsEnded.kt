/*
 * Function object that reports whether a custom stream track has already been marked ended.
 */
package live.videosdk.rtc.android.internal.ffi

import live.videosdk.rtc.android.CustomStreamTrack

private object MicOwnershipIsEnded : (CustomStreamTrack) -> Boolean {
    override fun invoke(track: CustomStreamTrack): Boolean = track.isEnded
}
