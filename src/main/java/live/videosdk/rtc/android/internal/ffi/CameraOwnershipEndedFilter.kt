/*
 * A predicate object that returns true for a track whose isEnded flag is set, and false otherwise.
 */
package live.videosdk.rtc.android.internal.ffi

import live.videosdk.rtc.android.CustomStreamTrack

internal object CameraOwnershipEndedFilter : (CustomStreamTrack) -> Boolean {
  override fun invoke(track: CustomStreamTrack): Boolean = track.isEnded
}
