/*
 * Checks VideoSDKEvent.decode on one sample of each event family. Each name and JSON pair must
 * decode to its expected variant, keep the raw name and JSON, and expose the listed field values.
 * Each Row pairs the input with the expected class, the expected values and a reader; row builds
 * one with a reified type so the reader can use the variant's own fields. An unrecognized name
 * must land in Unknown with nothing to read.
 */
package live.videosdk.rtc.android.internal.ffi

import kotlin.reflect.KClass
import live.videosdk.rtc.android.internal.ffi.VideoSDKEvent.*
import live.videosdk.rtc.android.lib.LeaveReason
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Robolectric runs this class at SDK level 35 only.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class VideoSDKEventTest {
    /**
     * The reader takes the base type so that rows of different variants share one list; the cast
     * lives in row.
     */
    private class Row(
        val name: String,
        val json: String,
        val type: KClass<out VideoSDKEvent>,
        val expected: List<Any?>,
        val read: (VideoSDKEvent) -> List<Any?>,
    )

    /**
     * T::class records the expected class. The cast inside the reader is reached only after the
     * class assert in the test, so a wrong variant fails there first.
     */
    private inline fun <reified T : VideoSDKEvent> row(
        name: String,
        json: String,
        vararg expected: Any?,
        crossinline read: (T) -> List<Any?>,
    ) = Row(name, json, T::class, expected.toList()) { read(it as T) }

    // One event of each family as the engine sends it, and the fields a listener reads.
    private val rows = listOf(
        row<RoomJoined>(
            "roomJoined", """{"meetingId":"m1","localParticipantId":"p1","localParticipantName":"Ann"}""",
            "m1", "p1", "Ann",
        ) { listOf(it.meetingId, it.localParticipantId, it.localParticipantName) },
        row<RoomLeft>("roomLeft", """{"reason":1101}""", LeaveReason.MANUAL_LEAVE_CALLED) {
            // Reason 1101 decodes to MANUAL_LEAVE_CALLED, and the following row, which has no
            // reason key, decodes to UNKNOWN.
            listOf(it.reason)
        },
        row<RoomLeft>("roomLeft", "{}", LeaveReason.UNKNOWN) { listOf(it.reason) },
        // The peer's mode and its metaData each land in their own field.
        row<ParticipantJoined>(
            "participantJoined", """{"id":"p2","name":"Bob","mode":"RECV_ONLY","metaData":{"role":"host"}}""",
            "p2", "Bob", "RECV_ONLY", "host",
        ) { listOf(it.peerId, it.displayName, it.mode, it.metaData?.optString("role")) },
        row<ParticipantLeft>("participantLeft", """{"id":"p2","reason":1002}""", "p2", LeaveReason.REMOVE_PEER) {
            // Here the peer id is read from id, and reason 1002 decodes to REMOVE_PEER.
            listOf(it.peerId, it.reason)
        },
        row<AgentJoined>("agentJoined", """{"peerId":"a1","name":"Bot"}""", "a1", "Bot", "SEND_AND_RECV") {
            // The JSON carries no mode, so the expected SEND_AND_RECV is the value decode fills
            // in.
            listOf(it.peerId, it.displayName, it.mode)
        },
        row<StreamEnabled>(
            "streamEnabled", """{"peerId":"p2","kind":"video","streamId":"s1","consumerId":"c1"}""",
            "p2", "video", "s1", "c1",
        ) { listOf(it.peerId, it.kind, it.streamId, it.consumerId) },
        // No presenter or speaker is null, not "".
        row<PresenterChanged>("presenterChanged", "{}", null) { listOf(it.presenterId) },
        row<SpeakerChanged>("speakerChanged", """{"peerId":null}""", null) { listOf(it.activeSpeakerId) },
        row<PubsubMessage>(
            "pubsubMessage",
            """{"topic":"chat","message":"hi","senderInfo":{"id":"p2","name":"Bob"},"timestamp":5,"subscriptionId":"s"}""",
            "chat", "hi", "p2", "Bob", 5L, "s",
        ) { listOf(it.topic, it.message, it.senderId, it.senderName, it.timestamp, it.subscriptionId) },
        row<RecordingStateChanged>("recordingStateChanged", """{"state":"RECORDING_STARTED"}""", "RECORDING_STARTED") {
            // The recording event's state key is read into status. In the HLS row after it,
            // playbackHlsUrl becomes playableUrl and the absent livestream URL stays null.
            listOf(it.status)
        },
        row<HlsStateChanged>(
            "hlsStateChanged", """{"status":"HLS_PLAYABLE","playbackHlsUrl":"https://h/p.m3u8"}""",
            "HLS_PLAYABLE", "https://h/p.m3u8", null,
        ) { listOf(it.status, it.playableUrl, it.livestreamUrl) },
        row<LivestreamStateChanged>("livestreamStateChanged", """{"status":"LIVESTREAM_STARTED"}""", "LIVESTREAM_STARTED") {
            listOf(it.status)
        },
        row<WhiteboardStateChanged>("whiteboardStarted", """{"url":"https://wb"}""", "STARTED", "https://wb") {
            // whiteboardStarted carries no status in its JSON, so STARTED comes from the event
            // name. The media relay row below likewise maps its name to requestReceived and its
            // meetingId to roomId.
            listOf(it.status, it.playableUrl)
        },
        row<TranscriptionText>(
            "transcriptionText", """{"participantId":"p2","participantName":"Bob","text":"hello","timestamp":7,"type":"final"}""",
            "p2", "Bob", "hello", 7L, "final",
        ) { listOf(it.participantId, it.participantName, it.text, it.timestamp, it.type) },
        row<MediaRelayStateChanged>(
            "mediaRelayRequestReceived", """{"meetingId":"r2","peerId":"p3","displayName":"Cy"}""",
            "requestReceived", "r2", "p3", "Cy",
        ) { listOf(it.status, it.roomId, it.peerId, it.displayName) },
        row<RealtimeStoreValueChanged>(
            "realtimeStoreValueChanged", """{"key":"k","value":null,"updatedBy":"p2"}""", "k", null, "p2",
        ) { listOf(it.key, it.value, it.updatedBy) },
        row<ErrorEvent>(
            "error", """{"message":"Bad token","code":4002,"errorType":"INVALID_TOKEN"}""",
            "Bad token", 4002, """{"code":4002,"name":"INVALID_TOKEN","message":"Bad token"}""",
        ) { listOf(it.message, it.code, it.toPublicJson().toString()) },
        row<Unknown>("somethingNew", """{"a":1}""") { emptyList() },
    )

    @Test
    fun eachFamilyDecodesToItsVariantWithTheFieldsListenersRead() {
        for (r in rows) {
            val event = VideoSDKEvent.decode(r.name, r.json)
            // Each assert is labelled with the event name, so a failure says which row broke; the
            // class is checked before the reader casts.
            assertEquals(r.name, r.type, event::class)
            // The raw name and JSON are kept unchanged beside the decoded fields.
            assertEquals(r.name, listOf(r.name, r.json), listOf(event.rawName, event.rawJson))
            assertEquals(r.name, r.expected, r.read(event))
        }
    }
}
