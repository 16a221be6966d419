package live.videosdk.rtc.android.lib.tracing

/**
 * Configuration for how sensitive attributes are redacted.
 *
 * @param mode The redaction mode. Default: [RedactionMode.AUTO].
 * @param visibleChars Number of characters left visible. Default: 3.
 * @param mask The marker substituted for redacted values. Default: `"***"`.
 * @param autoThreshold Length threshold used by [RedactionMode.AUTO]. Default: 8.
 */
data class RedactionConfig(
    val mode: RedactionMode = RedactionMode.AUTO,
    val visibleChars: Int = 3,
    val mask: String = "***",
    val autoThreshold: Int = 8,
)
