@file:JvmName("PreCallTestRunnerKt")

package live.videosdk.rtc.android.precall

private const val TAG = "PreCall"

private const val EVENT_PROVIDED_MEDIA = "precall-provided-media"

private const val EVENT_OPEN_MEDIA = "precall-open-media"

private const val EVENT_RELEASE_MEDIA = "precall-release-media"

private const val EVENT_STATS = "precall-stats"

/**
 * Matches the literal PreCallTestException.fromJson uses for errors without a code. Keep both the
 * same.
 */
private const val FALLBACK_ERROR_CODE = "ERROR_PRECALL_TEST_FAILED"

private const val ALREADY_RUNNING_ERROR_CODE = "ERROR_PRECALL_TEST_ALREADY_RUNNING"

private const val KIND_VIDEO = "video"

private const val KIND_AUDIO = "audio"
