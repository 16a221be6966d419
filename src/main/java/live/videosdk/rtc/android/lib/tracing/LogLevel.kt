/*
 * Log verbosity levels declared from NONE through ALL, with INFO as the default.
 */
package live.videosdk.rtc.android.lib.tracing

/**
 * Log Level enum
 */
enum class LogLevel {
    NONE,
    ERROR,
    WARN,
    INFO,
    DEBUG,
    ALL;

    companion object {
        val DEFAULT = INFO
    }
}
