package live.videosdk.rtc.android

/**
 * Number of simulcast layers.
 *
 * @property count layer count.
 */
public enum class EncodingLayer(internal val count: Int) {
    /**
     * The layer number comes from count, not the ordinal: MAX_LAYER_2 has ordinal 0 and count 2.
     */
    MAX_LAYER_2(2),
    MAX_LAYER_3(3);
}
