/*
 * Checks VideoSDKErrorHydrator against the bridge. A call the engine refuses is turned into a
 * VideoSDKException carrying the catalogue code, name and message, and the stored error record is
 * consumed. A join emits room events in a fixed order, and a leave ends them. The second test
 * swaps VideoSDKBridge.eventListener, so the listener captured at construction is put back after
 * every test.
 */
package live.videosdk.rtc.android.internal.ffi

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import live.videosdk.rtc.android.lib.VideoSDKError
import live.videosdk.rtc.android.lib.VideoSDKException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoSDKErrorHydratorTest {

    // The SDK's client may already listen; it gets its listener back after each test.
    private val sdkListener = VideoSDKBridge.eventListener

    @After
    fun restoreListener() {
        VideoSDKBridge.eventListener = sdkListener
    }

    @Test
    fun aRefusedCallThrowsTheEnginesCodeAndMessageOnce() {
        val thrown = try {
            runBlocking { VideoSDKErrorHydrator.runFfi { VideoSDKBridge.nativePubsubPublish("chat", "hi", null, null) } }
            // As far as the compiler knows, fail returns normally, so return gives this branch the
            // type Nothing and thrown is typed VideoSDKException. The AssertionError that fail
            // throws is not caught below.
            fail("a publish before join must be refused")
            return
        } catch (e: VideoSDKException) {
            e
        }
        val notJoined = VideoSDKError.ERROR_ACTION_PERFORMED_BEFORE_ROOM_JOINED
        assertEquals(notJoined.code to notJoined.name, thrown.code to thrown.name)
        assertEquals("pubsubPublish: the room is not joined", thrown.message)
        // The record was taken by the throw; a second read finds none.
        assertNull(VideoSDKBridge.nativeTakeLastError())
        // A non-zero code without a record still throws, as UNKNOWN_ERROR.
        val unknown = runCatching { VideoSDKErrorHydrator.throwIfError(-1) }.exceptionOrNull() as VideoSDKException
        assertEquals(4000, unknown.code)
    }

    @Test
    fun aJoinAnswersWithTheRoomEventsAndALeaveEndsThem() {
        val events = LinkedBlockingQueue<Pair<String, JSONObject>>()
        VideoSDKBridge.eventListener = { name, json -> events.add(name to JSONObject(json)) }
        // With this property set, the test expects a peer named Bob to be announced after the
        // join. The property is cleared in finally so later tests see no such peer.
        System.setProperty("videosdk.loopback.peers", "p2:Bob")
        try {
            // The participantId given here comes back as localParticipantId in roomJoined.
            val extra = JSONObject().put("participantId", "me").toString()
            VideoSDKErrorHydrator.throwIfError(VideoSDKBridge.nativeRoomJoin("tok", "room-1", "Ann", true, false, null, extra))
            // Each call takes the next event or fails after two seconds, so a missing or reordered
            // event fails the test instead of hanging it.
            fun next() = events.poll(2, TimeUnit.SECONDS) ?: error("no event")
            assertEquals("roomStateChanged" to "CONNECTING", next().let { it.first to it.second.getString("status") })
            val joined = next()
            assertEquals("roomJoined", joined.first)
            assertEquals(listOf("room-1", "me", "Ann"), listOf("meetingId", "localParticipantId", "localParticipantName").map(joined.second::getString))
            assertEquals("CONNECTED", next().second.getString("status"))
            val mic = next()
            assertEquals("streamEnabled" to "audio", mic.first to mic.second.getString("kind"))
            assertEquals("Bob", next().second.getString("name"))
            // A join while joined is refused with a code from the catalogue.
            assertEquals(-VideoSDKError.ERROR_ALREADY_IN_REQUESTED_STATE.code, VideoSDKBridge.nativeRoomJoin("tok", "room-1", "Ann", false, false, null, null))
            assertTrue(VideoSDKBridge.nativeTakeLastError()!!.contains("ERROR_ALREADY_IN_REQUESTED_STATE"))

            VideoSDKErrorHydrator.throwIfError(VideoSDKBridge.nativeRoomLeave())
            assertEquals("roomLeft", next().first)
            assertEquals("DISCONNECTED", next().second.getString("status"))
        } finally {
            System.clearProperty("videosdk.loopback.peers")
        }
    }
}
