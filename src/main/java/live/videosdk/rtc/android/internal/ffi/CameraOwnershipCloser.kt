/*
 * A function object that takes a track and marks it ended, with no other effect and no return
 * value.
 */
package live.videosdk.rtc.android.internal.ffi

import live.videosdk.rtc.android.CustomStreamTrack

internal object CameraOwnershipCloser : (CustomStreamTrack) -> Unit {
  override fun invoke(track: CustomStreamTrack) {
    track.markEnded()
  }
}
