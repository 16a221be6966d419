/*
 * Builds a local camera track in a fixed order: fill defaults for quality, facing, layer and
 * bitrate; reject an unknown camera id; look up the encoder profile; confirm a camera exists;
 * check permission; then construct the track, bind it to a preview wrapper and open the preview.
 * The track is returned only after openCameraPreview returns normally; if it throws, the track is
 * marked ended before the creation error is thrown.
 */
package live.videosdk.rtc.android

import android.Manifest

import live.videosdk.rtc.android.internal.audio.AudioDeviceEnumerator
import live.videosdk.rtc.android.internal.capture.CameraStartException
import live.videosdk.rtc.android.internal.logging.SdkLog
import live.videosdk.rtc.android.internal.render.LocalPreviewVideoTrack
import live.videosdk.rtc.android.lib.BitrateMode
import live.videosdk.rtc.android.lib.VideoSDKError
import live.videosdk.rtc.android.mediaDevice.FacingMode

/**
 * Backend of `VideoSDK.createCameraVideoTrack`. Resolves the encoder profile from
 * the track config, picks a camera device by id or preferred [FacingMode], checks
 * `CAMERA` permission, and synchronously opens a local-only camera preview.
 * Failures throw the error built by `VideoSDK.trackCreationFailure`.
 */
internal fun createCameraVideoTrack(
    customCameraVideoTrackConfig: CustomCameraTrackConfig?,
    preferredFacingMode: FacingMode?,
    maxLayer: EncodingLayer?,
    bitrateMode: BitrateMode?,
    deviceId: String?,
    multiStream: Boolean,
    codec: VideoCodec,
): CustomStreamTrack {
    val client = VideoSDK.client()
    // Throws IllegalArgumentException if the SDK has no application context yet.
    val ctx = requireNotNull(VideoSDK.appContext)
    // A null config falls back to the H720P_W1280P profile key.
    val quality = customCameraVideoTrackConfig?.value ?: CustomCameraTrackConfig.H720P_W1280P.value
    // Declared var because the resolved device's own facing mode may replace it below.
    var facing = preferredFacingMode ?: FacingMode.front
    val maxL = maxLayer ?: EncodingLayer.MAX_LAYER_3
    val bitrate = bitrateMode ?: BitrateMode.BALANCED

    // Reject a camera id that matches none of the enumerated cameras.
    val camList = AudioDeviceEnumerator.listVideoDevices(ctx)
    // Example: deviceId "5" with cameras "0" and "1" throws; an empty list skips this check and
    // ends in ERROR_CAMERA_NOT_FOUND below instead.
    if (!deviceId.isNullOrEmpty() && camList.isNotEmpty() &&
        camList.none { it.deviceId == deviceId }
    ) {
        // Thrown before the profile lookup, so a bad id is reported even when the profile is also
        // missing.
        throw VideoSDK.trackCreationFailure(
            VideoSDKError.ERROR_INVALID_CUSTOM_TRACK_CONFIG,
            "createCameraVideoTrack()",
            "No camera device found for the given cameraId, please check the passed cameraId.",
        )
    }

    // Profile resolution.
    val profile = Config.getVideoProfiles().optJSONObject(quality)
        ?: throw VideoSDK.trackCreationFailure(
            VideoSDKError.ERROR_VIDEO_TRACK_CREATION_FAILED,
            "createCameraVideoTrack()",
        )

    // Camera presence.
    if (camList.isEmpty()) {
        throw VideoSDK.trackCreationFailure(
            VideoSDKError.ERROR_CAMERA_NOT_FOUND,
            "createCameraVideoTrack()",
        )
    }

    VideoSDK.requireCapturePermission(
        ctx, Manifest.permission.CAMERA, true, "createCameraVideoTrack()"
    )

    // Profile keys that are missing become 0 rather than failing.
    val width = profile.optInt("width", 0)
    val height = profile.optInt("height", 0)
    val fps = profile.optInt("frameRate", 0)

    // The resolved device's facing mode, when known, replaces the requested one.
    val matched = camList.firstOrNull { it.deviceId == deviceId }
    // matched is null when deviceId is null, empty or unknown, leaving the choice to
    // resolveCreatedVideoDevice with the requested facing.
    val resolved = VideoSDK.resolveCreatedVideoDevice(matched, facing)
    resolved?.facingMode?.let { facing = it }
    // Used only in the log line; the same value is passed again as resolved?.deviceId.
    val forwardedDeviceId = resolved?.deviceId

    SdkLog.d(
        "Compat.VideoSDK",
        "createCameraVideoTrack(encoder=$quality=${width}x$height@$fps, facing=$facing, " +
            "multiStream=$multiStream, deviceId=$forwardedDeviceId, maxLayer=$maxL, " +
            "bitrate=$bitrate, codec=$codec)"
    )

    // Local-only camera preview track.
    val track = CustomStreamTrack(
        encoderConfig = quality,
        multiStream = multiStream,
        facingMode = facing,
        height = height,
        width = width,
        frameRate = fps,
        cameraId = resolved?.deviceId,
        maxLayer = maxL,
        bitrateMode = bitrate,
        codec = codec,
    )
    // Binding happens before the preview opens, so the track already has its capture wrapper when
    // openCameraPreview runs.
    track.bindLocalCapture(CustomStreamTrack.LocalKind.CAMERA, LocalPreviewVideoTrack(track))
    try {
        client.openCameraPreview(
            track,
            width, height, fps,
            facing.name,
            resolved?.deviceId,
            true,
        )
    } catch (e: CameraStartException) {
        // A CameraStartException carries its own error, which is both recorded on the track and
        // reused for the thrown failure.
        track.markEnded(e.error)
        throw VideoSDK.trackCreationFailure(e.error, "createCameraVideoTrack()")
    } catch (t: Throwable) {
        SdkLog.e("Compat.VideoSDK", "createCameraVideoTrack(): camera preview failed to open", t)
        // Any other failure ends the track without a specific error and is reported as generic
        // video-track failure.
        track.markEnded()
        throw VideoSDK.trackCreationFailure(
            VideoSDKError.ERROR_VIDEO_TRACK_CREATION_FAILED,
            "createCameraVideoTrack()",
        )
    }
    return track
}
