/*
 * Hook that receives a captured, possibly null video frame and must return a non-null frame.
 */
package live.videosdk.rtc.android.listeners

import videosdk.org.webrtc.VideoFrame

interface VideoFrameProcessor {
    fun onFrameCaptured(videoFrame: VideoFrame?): VideoFrame
}
