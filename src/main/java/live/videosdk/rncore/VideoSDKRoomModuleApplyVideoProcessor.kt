/*
 * Passes the given processor, possibly null, straight to the room's setVideoProcessor.
 */
package live.videosdk.rncore

import live.videosdk.rtc.android.Room
import live.videosdk.rtc.android.listeners.VideoFrameProcessor

internal suspend fun Room.applyVideoProcessor(processor: VideoFrameProcessor?) { setVideoProcessor(processor) }
