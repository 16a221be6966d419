package live.videosdk.rncore

import live.videosdk.rtc.android.Room

/**
 * Enables the local camera. Branches on opts shape: `trackId` →
 * `room.enableCam(track)` with the resolved publishable track;
 * `trackOptions` → build a camera CustomStreamTrack and forward;
 * no opts → `room.enableCam()`.
 */
internal class EnableCamAction(
    private val media: VideoSDKRoomModule.MediaArgument,
    private val module: VideoSDKRoomModule,
) {
    suspend operator fun invoke(room: Room) {
        val trackIdHint = media.trackId
        // trackId wins over trackOptions: when both are set, trackOptions is ignored, and the
        // early returns keep the branches exclusive.
        if (trackIdHint != null) {
            room.enableCam(module.publishableTrack(trackIdHint, true))
            return
        }
        val trackOpts = media.trackOptions
        if (trackOpts != null) {
            room.enableCam(module.buildCameraTrack(trackOpts) ?: throw module.trackNotCreated("camera"))
            return
        }
        // Reached only when neither trackId nor trackOptions is set.
        room.enableCam()
    }
}
