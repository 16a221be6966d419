package live.videosdk.rncore

import android.content.Intent

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise

import live.videosdk.rtc.android.VideoSDK

/**
 * Completes a pending screen share once the capture intent is available:
 * either creates a standalone screen-share track and resolves its id, or
 * enables screen share in the pending share's room.
 */
internal suspend fun VideoSDKRoomModule.screenShareResult(
  pendingShare: VideoSDKRoomModule.PendingScreenShare,
  captureIntent: Intent,
  promise: Promise,
) {
  // Any throw, including a null track, rejects the promise, so the promise is always settled
  // exactly once.
  try {
    if (pendingShare.forTrack) {
      val track = VideoSDK.createScreenShareVideoTrack(
        pendingShare.encoderConfig, captureIntent, pendingShare.multiStream, pendingShare.withAudio,
      ) ?: throw trackNotCreated("screen-share")
      // A fresh id keys the track in the registry, as for the other created tracks: JS gets back
      // this id and the track's settings, and a customTrackEnded event when the track ends.
      val trackId = registerCustomTrack(track)
      promise.resolve(Arguments.createMap().apply {
        putString("trackId", trackId)
        putMap("settings", trackSettings(track))
      })
      return
    }
    // On the room path, a share without a roomId is rejected rather than thrown.
    val roomId = pendingShare.roomId ?: return rejectTyped(promise, invalidParameter("No roomId for screen share"))
    val room = roomOrReject(roomId, promise) ?: return
    room.enableScreenShare(captureIntent, pendingShare.withAudio)
    promise.resolve(null)
  } catch (t: Throwable) { rejectTyped(promise, t) }
}
