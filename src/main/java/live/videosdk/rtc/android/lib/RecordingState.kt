/*
 * Lists recording lifecycle states and parses a status string into one of them.
 */
package live.videosdk.rtc.android.lib

enum class RecordingState {
    RECORDING_STARTING,
    RECORDING_STARTED,
    RECORDING_STOPPING,
    RECORDING_STOPPED;

    companion object {
        fun from(status: String): RecordingState? {
            // Matches the exact, case-sensitive constant name; any other string, such as
            // "started", returns null.
            return entries.firstOrNull { it.name == status }
        }
    }
}
