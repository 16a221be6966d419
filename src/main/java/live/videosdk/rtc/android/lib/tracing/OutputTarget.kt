package live.videosdk.rtc.android.lib.tracing

/**
 * Destinations a trace emission can be routed to, as a bitmask.
 */
enum class OutputTarget(val bit: Int) {
    /** Android Logcat output. */
    TO_LOGCAT(0x1),
    /** SigNoz output. */
    TO_SIGNOZ(0x2),
    /** Tracing-inspector output. */
    TO_INSPECTOR(0x4),
    /** Client Logcat output. */
    TO_CLIENT_LOGCAT(0x8),
    /** Backend output. */
    TO_BACKEND(0x10),
    /** Telemetry output. */
    TO_TELEMETRY(0x20);

    /**
     * Each bit is a distinct power of two, so OR-ing never collides and repeats are harmless. For
     * example, mask(TO_LOGCAT, TO_SIGNOZ) = 0x1 or 0x2 = 3, and mask(TO_LOGCAT, TO_LOGCAT) = 1.
     */
    companion object {
        /**
         * Combine targets into a single routing bitmask.
         *
         * ```kotlin
         * OutputTarget.mask(TO_LOGCAT)
         * OutputTarget.mask(TO_LOGCAT, TO_SIGNOZ)
         * ```
         *
         * An empty call yields `0`.
         */
        fun mask(vararg targets: OutputTarget): Int = targets.fold(0) { acc, t -> acc or t.bit }
    }
}
