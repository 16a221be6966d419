package live.videosdk.rtc.android

import java.util.concurrent.CancellationException

/**
 * [runCatching] repacked so a [CancellationException]
 * always escapes loudly: structured-concurrency convention is "swallow throwables,
 * re-throw cancellations".
 */
@Suppress("NOTHING_TO_INLINE", "TooGenericExceptionCaught")
inline fun <T> runCatchingCancellable(block: () -> T): Result<T> {
    val r = runCatching(block)
    // Coroutine cancellation uses this exception type, so a cancelled caller is rethrown instead
    // of being returned as a failure.
    r.exceptionOrNull()?.let { if (it is CancellationException) throw it }
    return r
}
