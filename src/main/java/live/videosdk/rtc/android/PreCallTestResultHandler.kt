/*
 * Bridges the pre-call test runner's callback to a suspended coroutine. A Completed outcome
 * resumes the continuation with its result; a Failed outcome resumes it with the outcome's error.
 */
package live.videosdk.rtc.android

import kotlin.coroutines.resumeWithException
import live.videosdk.rtc.android.precall.PreCallTest
import live.videosdk.rtc.android.precall.PreCallTestOptions
import live.videosdk.rtc.android.precall.PreCallTestResult
import live.videosdk.rtc.android.precall.PreCallTestRunner

// Completes the waiting continuation with the pre-call test outcome.
internal class PreCallTestResultHandler(
    private val continuation: kotlinx.coroutines.CancellableContinuation<PreCallTestResult>,
    private val options: PreCallTestOptions,
) : (PreCallTest, PreCallTestRunner.Outcome) -> Unit {
    override fun invoke(@Suppress("UNUSED_PARAMETER") test: PreCallTest, outcome: PreCallTestRunner.Outcome) {
        when (outcome) {
            is PreCallTestRunner.Outcome.Completed -> {
                // If the continuation is cancelled before the result is taken, the cancellation
                // lambda releases the result's tracks through releaseUntakenPreCallTracks with the
                // given options.
                continuation.resume(outcome.result) { _ ->
                    VideoSDK.releaseUntakenPreCallTracks(outcome.result, options)
                }
            }
            is PreCallTestRunner.Outcome.Failed -> {
                continuation.resumeWithException(outcome.error)
            }
        }
    }
}
