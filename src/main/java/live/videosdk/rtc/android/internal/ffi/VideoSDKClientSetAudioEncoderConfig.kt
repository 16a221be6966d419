package live.videosdk.rtc.android.internal.ffi

import live.videosdk.rtc.android.internal.logging.SdkLog

// Audio encoder configuration: bitrate / DTX / FEC / stereo /
// max-playback-rate / ptime in one call. Each nullable flag is handed to the
// bridge as a valid/on pair of ints, so null leaves that setting unset.
//
// Any native failure is caught and logged.
internal fun setAudioEncoderConfig(
    bitrateKbps: Int,
    useDtx: Boolean?,
    enableFec: Boolean?,
    stereoEncoding: Boolean?,
    maxPlaybackRateHz: Int,
    ptimeMs: Int,
) {
    // Valid/on pairs: false gives 1,0 and null gives 0,0, so the on flag alone cannot tell off
    // from unset.
    val dtxValid = if (useDtx != null) 1 else 0
    val dtxOn = if (useDtx == true) 1 else 0
    val fecValid = if (enableFec != null) 1 else 0
    val fecOn = if (enableFec == true) 1 else 0
    val stereoValid = if (stereoEncoding != null) 1 else 0
    val stereoOn = if (stereoEncoding == true) 1 else 0
    try {
        VideoSDKBridge.nativeSetAudioEncoderConfig(
            bitrateKbps,
            dtxValid, dtxOn,
            fecValid, fecOn,
            stereoValid, stereoOn,
            maxPlaybackRateHz,
            ptimeMs,
        )
    } catch (t: Throwable) {
        // Throwable is caught, so link errors are swallowed too; the caller gets no failure
        // signal.
        SdkLog.e("Client", "setAudioEncoderConfig threw", t)
    }
}
