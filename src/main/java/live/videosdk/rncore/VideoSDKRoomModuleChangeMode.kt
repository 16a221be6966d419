/*
 * Suspending wrapper that hands an already resolved mode to the room's changeMode.
 */
package live.videosdk.rncore

import live.videosdk.rtc.android.Room
import live.videosdk.rtc.android.lib.Mode

internal suspend fun Room.changeModeTo(resolvedMode: Mode) { changeMode(resolvedMode) }
