/*
 * Removes the custom track from BridgeRegistry and stops it, ignoring stop failures. The promise
 * resolves even when no track has that id.
 */
package live.videosdk.rncore

import com.facebook.react.bridge.Promise

internal suspend fun releaseTrack(trackId: String, promise: Promise) {
    BridgeRegistry.removeCustomTrack(trackId)?.also { runCatching { it.stop() } }
    promise.resolve(null)
}
