package live.videosdk.rtc.android

/**
 * Describes a change of the video codec in use: the current and previous codec, the media kind
 * and the participant that caused the change, if any.
 */
class CodecChangeInfo(
  val unsupportedRemoteCodec: VideoCodec?,
  val currentCodec: VideoCodec,
  val previousCodec: VideoCodec?,
  val kind: String,
  val causedBy: Participant?,
) {
  /**
   * Only the participant's id is printed, and it prints as null when no participant caused the
   * change.
   */
  override fun toString(): String =
    "CodecChangeInfo{unsupportedRemoteCodec=$unsupportedRemoteCodec, currentCodec=$currentCodec, " +
      "previousCodec=$previousCodec, kind=$kind, causedBy=${causedBy?.id}}"
}
