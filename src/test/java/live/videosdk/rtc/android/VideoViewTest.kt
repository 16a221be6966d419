/*
 * Checks that VideoView keeps a release and the next addTrack in order. A first track whose
 * removeSink blocks holds up the release, and a second track is added meanwhile. That second track
 * must still get its sink and render a first frame.
 */
package live.videosdk.rtc.android

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import videosdk.org.webrtc.JavaI420Buffer
import videosdk.org.webrtc.RendererCommon
import videosdk.org.webrtc.VideoFrame
import videosdk.org.webrtc.VideoSink
import videosdk.org.webrtc.VideoTrack

@RunWith(RobolectricTestRunner::class)
class VideoViewTest {
    private val events = mutableListOf<String>()
    private val rendererEvents = object : RendererCommon.RendererEvents {
        override fun onFirstFrameRendered() {
            events += "first"
        }

        override fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int) {}
    }

    /** A track added right after a release is drawn: the release queued before it runs first. */
    @Test
    fun aTrackAddedRightAfterAReleaseIsDrawn() {
        val view = VideoView(RuntimeEnvironment.getApplication())
        // The first track lets go of its sink slowly, so the release queued behind that is pending.
        val letGo = CountDownLatch(1)
        // removeSink waits on letGo, so the release queued next cannot finish until the helper
        // thread opens the latch.
        view.addTrack(object : VideoTrack(1L) {
            override fun removeSink(sink: VideoSink) {
                letGo.await()
                super.removeSink(sink)
            }
        }, rendererEvents)
        view.releaseSurfaceViewRenderer()
        // Opens the latch after 200 ms, giving the second addTrack time to be queued behind the
        // pending release.
        Thread {
            Thread.sleep(200)
            letGo.countDown()
        }.start()
        val attached = CountDownLatch(1)
        view.addTrack(object : VideoTrack(2L) {
            override fun addSink(sink: VideoSink) {
                super.addSink(sink)
                attached.countDown()
            }
        }, rendererEvents)
        assertTrue(attached.await(5, TimeUnit.SECONDS))

        // One 2x2 frame with rotation 0 must fire onFirstFrameRendered exactly once.
        view.onFrame(VideoFrame(JavaI420Buffer.allocate(2, 2), 0, 1L))
        assertEquals(listOf("first"), events)
    }
}
