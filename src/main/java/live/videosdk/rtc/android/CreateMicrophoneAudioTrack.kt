/*
 * Builds a local microphone track: validate an explicit microphone id, pick the encoder quality,
 * probe for a microphone, check permission, then construct the track, bind it to a capture wrapper
 * and open the mic preview. A null or empty deviceId skips id validation and is stored as no
 * microphone id. If opening throws, the track is marked ended before the creation error is thrown.
 */
package live.videosdk.rtc.android

import android.Manifest

import live.videosdk.rtc.android.internal.audio.AudioDeviceEnumerator
import live.videosdk.rtc.android.internal.ffi.MicStartException
import live.videosdk.rtc.android.internal.logging.SdkLog
import live.videosdk.rtc.android.internal.render.LocalCaptureAudioTrack
import live.videosdk.rtc.android.lib.NoiseConfig
import live.videosdk.rtc.android.lib.VideoSDKError

/**
 * Backend of `VideoSDK.createMicrophoneAudioTrack`. Resolves the encoder profile
 * from the track config, validates the microphone id, checks `RECORD_AUDIO`
 * permission, and synchronously opens a local-only mic preview. Failures throw
 * the error built by `VideoSDK.trackCreationFailure`.
 *
 * `noiseConfig` is stored on the returned handle.
 */
internal fun createMicrophoneAudioTrack(
    deviceId: String?,
    customAudioTrackConfig: CustomMicrophoneTrackConfig?,
    noiseConfig: NoiseConfig?,
): CustomStreamTrack {
    val client = VideoSDK.client()
    val ctx = requireNotNull(VideoSDK.appContext)

    // Devices are enumerated only when an id is given.
    if (!deviceId.isNullOrEmpty()) {
        val mics = AudioDeviceEnumerator.listAudioDevices(ctx)
        // An empty device list lets any id through; presence is then decided by hasMicrophone
        // below.
        if (mics.isNotEmpty() && mics.none { it.deviceId == deviceId }) {
            throw VideoSDK.trackCreationFailure(
                VideoSDKError.ERROR_INVALID_CUSTOM_TRACK_CONFIG,
                "createMicrophoneAudioTrack()",
                "No microphone device found for the given microphoneId \"$deviceId\".",
            )
        }
    }

    // A null config falls back to SPEECH_STANDARD.
    val quality = customAudioTrackConfig?.value ?: CustomMicrophoneTrackConfig.SPEECH_STANDARD.value

    // Platform presence probe.
    if (!VideoSDK.hasMicrophone(ctx)) {
        // Checked after the id check, so an unknown id is reported before a missing microphone.
        throw VideoSDK.trackCreationFailure(
            VideoSDKError.ERROR_MICROPHONE_NOT_FOUND,
            "createMicrophoneAudioTrack()",
        )
    }

    VideoSDK.requireCapturePermission(
        ctx, Manifest.permission.RECORD_AUDIO, false,
        "createMicrophoneAudioTrack()"
    )

    SdkLog.d(
        "Compat.VideoSDK",
        "createMicrophoneAudioTrack(encoder=$quality, mic=$deviceId, noise=" +
            "$noiseConfig)"
    )

    // Local-only microphone preview track.
    val track = CustomStreamTrack(
        encoderConfig = quality,
        microphoneId = deviceId?.takeIf { it.isNotEmpty() },
        noiseConfig = noiseConfig,
    )
    // Bound before opening so the capture wrapper is present when openMicPreview runs.
    track.bindLocalCapture(CustomStreamTrack.LocalKind.MICROPHONE, LocalCaptureAudioTrack(track))
    try {
        client.openMicPreview(track, true)
    } catch (e: MicStartException) {
        // The MicStartException's error is recorded on the track and reused for the thrown
        // failure.
        track.markEnded(e.error)
        throw VideoSDK.trackCreationFailure(e.error, "createMicrophoneAudioTrack()")
    } catch (t: Throwable) {
        SdkLog.e("Compat.VideoSDK", "createMicrophoneAudioTrack(): microphone failed to open", t)
        // Other failures end the track without a specific error and surface as generic audio-track
        // failure.
        track.markEnded()
        throw VideoSDK.trackCreationFailure(
            VideoSDKError.ERROR_AUDIO_TRACK_CREATION_FAILED,
            "createMicrophoneAudioTrack()",
        )
    }
    return track
}
