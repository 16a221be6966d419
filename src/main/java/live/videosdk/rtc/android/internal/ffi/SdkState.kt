/*
 * Holds the SDK's initialization status, starting at NotStarted, plus an optional version string;
 * Failed carries a reason text.
 */
package live.videosdk.rtc.android.internal.ffi

internal data class SdkState(
    val initialization: InitStatus = InitStatus.NotStarted,
    val version: String? = null,
) {
    sealed interface InitStatus {
        data object NotStarted : InitStatus
        data object Initializing : InitStatus
        data object Ready : InitStatus
        data class Failed(val reason: String) : InitStatus
    }
}
