package live.videosdk.rtc.android

/**
 * Suppress a duplicate quality-change request. A request is only needed for a
 * remote participant when the requested quality differs from the last one sent.
 */
internal fun qualityRequestNeeded(
    requested: VideoQuality,
    lastSent: VideoQuality?,
    isLocal: Boolean,
): Boolean = !isLocal && requested != lastSent
