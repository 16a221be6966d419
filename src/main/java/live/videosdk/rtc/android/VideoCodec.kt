package live.videosdk.rtc.android

/** Preferred video codec for send. */
enum class VideoCodec {
    /**
     * Callers relying on ordinal() depend on this declaration order.
     */
    VP8, VP9, AV1, H264
}
