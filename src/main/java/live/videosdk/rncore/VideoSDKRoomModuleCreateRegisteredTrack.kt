/*
 * Runs the suspending factory once and returns its result unchanged, null included.
 */
package live.videosdk.rncore

import kotlinx.coroutines.CoroutineScope

internal suspend fun <T : Any> CoroutineScope.createRegisteredTrack(factory: suspend () -> T?): T? =
    factory()
