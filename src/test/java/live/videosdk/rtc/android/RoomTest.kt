/*
 * Exercises the native Room API directly under Robolectric against the loopback engine, joining as
 * "me" named Ann. One RoomEventListener records every callback as a short tagged string in a
 * shared log. Tests drive the room with suspend calls or inject engine events through
 * VideoSDKBridge.onEvent. They then use settle to turn the main looper until the expected log
 * entries or room state appear. setUp grants permissions and initializes VideoSDK before each
 * test. tearDown leaves any created room, drains the main looper and clears the loopback peers
 * property, which tests set before joining to choose peers.
 */
package live.videosdk.rtc.android

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.telephony.TelephonyManager
import live.videosdk.rtc.android.lib.CallType
import live.videosdk.rtc.android.lib.HLSState
import live.videosdk.rtc.android.lib.LiveStreamState
import live.videosdk.rtc.android.lib.transcription.TranscriptionConfig
import live.videosdk.rtc.android.lib.transcription.TranscriptionState
import live.videosdk.rtc.android.lib.translation.TranslationState
import live.videosdk.rtc.android.listeners.WebcamRequestListener
import live.videosdk.rtc.android.model.HLSUrl
import live.videosdk.rtc.android.model.LivestreamOutput
import org.robolectric.Robolectric
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import live.videosdk.rtc.android.internal.ffi.VideoSDKBridge
import live.videosdk.rtc.android.internal.render.PeerVideoTrack
import live.videosdk.rtc.android.lib.EntryDecision
import live.videosdk.rtc.android.lib.LeaveReason
import live.videosdk.rtc.android.lib.PubSubMessage
import live.videosdk.rtc.android.lib.RecordingState
import live.videosdk.rtc.android.lib.RoomState
import live.videosdk.rtc.android.lib.VideoSDKError
import live.videosdk.rtc.android.lib.VideoSDKException
import live.videosdk.rtc.android.listeners.MicRequestListener
import live.videosdk.rtc.android.listeners.ParticipantEventListener
import live.videosdk.rtc.android.listeners.PubSubMessageListener
import live.videosdk.rtc.android.listeners.RealtimeStoreListener
import live.videosdk.rtc.android.listeners.RoomEventListener
import live.videosdk.rtc.android.model.PubSubHistoryInfo
import live.videosdk.rtc.android.model.PubSubPublishOptions
import live.videosdk.rtc.android.model.PubSubSubscribeOptions
import live.videosdk.rtc.android.permission.PermissionHandler
import live.videosdk.rtc.android.permission.Permissions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import unnamed.ModeChangeCallback

/** The room's jobs, joined as the SDK joins them, on the loopback engine. */
@RunWith(RobolectricTestRunner::class)
class RoomTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Callbacks append to this log while the test thread reads it inside settle; a copy-on-write
     * list lets those reads iterate without locking.
     */
    private val log = CopyOnWriteArrayList<String>()
    /**
     * Tests that never create a room leave this unset, and tearDown checks isInitialized before
     * leaving.
     */
    private lateinit var room: Room

    private val listener = object : RoomEventListener() {
        // A join that comes from a switch is logged with the new room's id appended, for example
        // joined:room-2.
        override fun onRoomJoined(switchRoomId: String?) { log += listOfNotNull("joined", switchRoomId).joinToString(":") }
        override fun onRoomLeft(reason: LeaveReason) { log += "left:$reason" }
        override fun onRoomStateChanged(roomState: RoomState) { log += "state:$roomState" }
        override fun onParticipantJoined(participant: Participant) { log += "peer:${participant.displayName}" }
        override fun onParticipantLeft(participant: Participant, reason: LeaveReason) { log += "peerLeft:${participant.id}" }
        override fun onError(error: VideoSDKError) { log += "error:${error.code}" }
        override fun onRecordingStateChanged(state: RecordingState) { log += "rec:$state" }
        // Every entry request is allowed at once, so the engine's answer comes back through
        // onEntryResponded.
        override fun onEntryRequested(participantId: String, name: String, allow: ModeChangeCallback, deny: ModeChangeCallback) = allow()
        override fun onEntryResponded(participantId: String, decision: EntryDecision?) { log += "entry:$participantId:$decision" }
        // Every mic request is accepted, which publishes the local mic.
        override fun onMicRequested(participantId: String, listener: MicRequestListener) = listener.accept()
        // Webcam requests are logged and then rejected.
        override fun onWebcamRequested(participantId: String, listener: WebcamRequestListener) { log += "webcamAsked"; listener.reject() }
        // Relay requests are logged with the requester's display name and accepted.
        override fun onMediaRelayRequestReceived(participantId: String, roomId: String, displayName: String, accept: ModeChangeCallback, reject: ModeChangeCallback) {
            log += "relayAsked:$displayName"
            accept()
        }
        // Only the cam flag of the pin state is logged.
        override fun onPinStateChanged(participantId: String, state: ParticipantPinState, pinnedBy: String?) { log += "pin:$participantId:${state.cam}" }
        override fun onDataReceived(data: DataMessage) { log += "data:${data.senderId}:${data.data?.decodeToString()}" }
        override fun onHlsStateChanged(state: HLSState, hlsUrl: HLSUrl?) { log += "hls:$state" }
        override fun onLivestreamStateChanged(state: LiveStreamState) { log += "live:$state" }
        override fun onTranscriptionStateChanged(state: TranscriptionState) { log += "transcription:$state" }
        override fun onTranslationStateChanged(state: TranslationState) { log += "translation:$state" }
        override fun onWhiteboardStarted(url: String) { log += "whiteboard:on" }
        override fun onWhiteboardStopped() { log += "whiteboard:off" }
        override fun onExternalCallRinging(callType: CallType) { log += "call:ringing:$callType" }
        override fun onExternalCallHangup(callType: CallType) { log += "call:hangup:$callType" }
    }

    @Before
    fun setUp() {
        // Both runtime permissions are granted up front so that enabling the mic or camera passes
        // the permission check.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        // The shadow package manager is told that the device has a microphone.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true)
        usePacedMicrophone()
        // Initialization comes last, after permissions, the microphone feature and the paced
        // source are in place.
        VideoSDK.initialize(app)
    }

    @After
    fun tearDown() {
        // Leaving runs on the test thread, since tearDown cannot suspend.
        if (::room.isInitialized) runBlocking { room.leave() }
        // The room's last callbacks and its collector's end run on the main thread.
        shadowOf(Looper.getMainLooper()).idle()
        // Clearing the property keeps one test's peers out of the next test's join.
        System.clearProperty("videosdk.loopback.peers")
    }

    private fun joined(mic: Boolean = false, cam: Boolean = false): Room {
        // A fixed participantId makes the local id predictable as "me".
        room = VideoSDK.createRoom("room-1", "token", "Ann", micEnabled = mic, camEnabled = cam, participantId = "me")
        // The listener is added before join, so the first CONNECTING state is logged.
        room.addEventListener(listener)
        // join runs off the main thread while the main looper turns, because its callbacks are
        // posted there.
        onAppThreads { room.join() }
        return room
    }

    private fun engineSays(name: String, json: String) = VideoSDKBridge.onEvent(name, json)

    @Test
    fun joinBringsTheRoomAndItsPeersAndLeaveEndsIt() {
        // The peer list must be set before joining for the loopback engine to bring in Bob.
        System.setProperty("videosdk.loopback.peers", "p2:Bob")
        joined(mic = true)
        // With mic = true, the join is complete only once Bob has appeared and a local audio
        // stream exists.
        settle { "peer:Bob" in log && room.localParticipant.streams.values.any { it.kind == MediaType.AUDIO } }
        // The first three state or join entries must be CONNECTING, then joined, then CONNECTED,
        // in that order.
        assertEquals(listOf("state:CONNECTING", "joined", "state:CONNECTED"), log.filter { it.startsWith("state") || it == "joined" }.take(3))
        assertEquals("me", room.localParticipant.id)
        assertTrue(room.micEnabledNow)

        // The engine reports p2 leaving with reason 1002.
        engineSays("participantLeft", """{"peerId":"p2","reason":1002}""")
        settle { "peerLeft:p2" in log }
        assertFalse(room.participants.containsKey("p2"))

        runBlocking { room.leave() }
        settle { "left:${LeaveReason.MANUAL_LEAVE_CALLED}" in log }
        assertFalse(Singleton.isUserInRoom)
        // Leaving twice, once here and once in tearDown, still logs a single left entry.
        assertEquals(1, log.count { it.startsWith("left") })
    }

    @Test
    fun switchToAnnouncesTheNewRoomOnceWithOnlyItsPeers() {
        System.setProperty("videosdk.loopback.peers", "p2:Bob")
        joined()
        settle { "peer:Bob" in log }
        // The switch runs like join, off the main thread with the looper turning.
        onAppThreads { room.switchTo("room-2", "token-2") }
        settle { "joined:room-2" in log }
        engineSays("participantJoined", """{"id":"p7","name":"Cy"}""")
        settle { "peer:Cy" in log }
        // Each room announces its join once: the first without an id, the switch with room-2.
        assertEquals(listOf("joined", "joined:room-2"), log.filter { it.startsWith("joined") })
        // After the switch, only peers announced in room-2 remain, so Bob is gone and p7 is the
        // only key.
        assertEquals(setOf("p7"), room.participants.keys)
        // Bob is not announced again by the switch.
        assertEquals(1, log.count { it == "peer:Bob" })
    }

    @Test
    fun actionsBeforeJoinAreReportedNotRun() {
        // The room is created but never joined.
        room = VideoSDK.createRoom("room-1", "token", "Ann", micEnabled = false, camEnabled = false)
        room.addEventListener(listener)
        runBlocking { room.unmuteMic() }
        // The action is reported through onError with the before-join code rather than thrown, and
        // nothing else is logged.
        assertEquals(listOf("error:${VideoSDKError.ERROR_ACTION_PERFORMED_BEFORE_ROOM_JOINED.code}"), log)
        assertFalse(room.micEnabledNow)
    }

    @Test
    fun camAndRequestsPublishLocalMedia() {
        // A front-facing camera is registered with the shadow CameraManager so that enableCam
        // finds a device.
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        shadowOf(app.getSystemService(Context.CAMERA_SERVICE) as CameraManager).addCamera("0", characteristics)
        joined()
        runBlocking { room.enableCam() }
        settle { room.localParticipant.streams.values.any { it.kind == MediaType.VIDEO } }
        // isCamEnabled is checked only after the local video stream has appeared.
        assertTrue(room.isCamEnabled)
        runBlocking { room.disableCam() }
        settle { room.localParticipant.streams.values.none { it.kind == MediaType.VIDEO } }

        // Another participant asks for the mic; the listener accepts and the mic is published.
        engineSays("micRequested", """{"participantId":"p2"}""")
        settle { room.localParticipant.streams.values.any { it.kind == MediaType.AUDIO } }
        // An entry request allowed by the listener is answered through the engine.
        engineSays("entryRequested", """{"peerId":"p9","name":"Eve"}""")
        settle { "entry:p9:${EntryDecision.ALLOWED}" in log }
    }

    @Test
    fun aShareCancelledWhileStartingStopsItsService() {
        joined()
        // The share is launched on an IO coroutine so that it can be cancelled while it is still
        // starting.
        val share = CoroutineScope(Dispatchers.IO).launch { room.enableScreenShare(Intent()) }
        // The service's start marks the point where cancelling must also stop it.
        settle { shadowOf(app).peekNextStartedService() != null }
        share.cancel()
        // The stop is matched by ScreenShareService's class name.
        settle { shadowOf(app).nextStoppedService?.component?.className == ScreenShareService::class.java.name }
    }

    @Test
    fun remotePeersAreControlledAndTheirStreamsPolled() {
        System.setProperty("videosdk.loopback.peers", "p2:Bob")
        joined()
        settle { room.participants.containsKey("p2") }
        // getValue throws if p2 is missing, which settle above rules out.
        val bob = room.participants.getValue("p2")
        val streams = CopyOnWriteArrayList<RTCStream>()
        bob.addEventListener(object : ParticipantEventListener() {
            override fun onStreamEnabled(stream: RTCStream) { streams += stream }
        })
        engineSays("streamEnabled", """{"peerId":"p2","kind":"video","streamId":"s1","consumerId":"c1"}""")
        settle { streams.isNotEmpty() }
        // A remote video stream's track is a PeerVideoTrack.
        assertTrue(streams.single().track is PeerVideoTrack)
        runBlocking {
            bob.disableMic()
            streams.single().pause()
        }
        runBlocking {
            bob.pin(PinType.CAM)
            bob.enableCam()
            // Both stats queries for a remote peer resolve to non-null values.
            assertTrue(bob.getVideoStats() != null && bob.getTransportStats() != null)
            bob.remove()
        }
        settle { "pin:p2:true" in log && "peerLeft:p2" in log }
        // A peer the engine doesn't know is refused with its code.
        val ghost = Participant(org.json.JSONObject("""{"id":"ghost"}""")).also { it.clientRef = room.client }
        val refused = runCatching { runBlocking { ghost.enableMic() } }.exceptionOrNull() as VideoSDKException
        // The engine refuses it with code 4004.
        assertEquals(4004, refused.code)
    }

    @Test
    fun pubSubDeliversLiveAndKeptMessages() {
        joined()
        val live = CopyOnWriteArrayList<PubSubMessage>()
        val kept = CopyOnWriteArrayList<String>()
        runBlocking {
            room.pubSub.subscribe("chat", object : PubSubMessageListener {
                override fun onMessageReceived(message: PubSubMessage) { live += message }
            })
            room.pubSub.publish("chat", "hi")
            room.pubSub.publish("chat", "kept", PubSubPublishOptions(persist = true))
            // A second subscriber on the same topic with oldMessageLimit 5 receives the persisted
            // history through onOldMessagesReceived.
            room.pubSub.subscribe("chat", object : PubSubMessageListener {
                override fun onOldMessagesReceived(messages: MutableList<PubSubMessage>, info: PubSubHistoryInfo) {
                    kept += messages.map { it.message.orEmpty() }
                }
            }, PubSubSubscribeOptions(oldMessageLimit = 5))
        }
        settle { live.size == 2 && kept.isNotEmpty() }
        // The first subscriber gets both publishes live, in order.
        assertEquals(listOf("hi", "kept"), live.map { it.message })
        assertEquals("me", live.first().senderId)
        // Only the message published with persist = true appears in the history.
        assertEquals(listOf("kept"), kept)
        // Invalid options are refused before anything is sent.
        val bad = runCatching { runBlocking { room.pubSub.subscribe("x", object : PubSubMessageListener {}, PubSubSubscribeOptions(maxQueue = 0)) } }
        assertEquals(VideoSDKError.ERROR_INVALID_PARAMETER.code, (bad.exceptionOrNull() as VideoSDKException).code)
    }

    @Test
    fun realtimeStoreNotifiesObserversAndAnswersReads() {
        joined()
        val seen = CopyOnWriteArrayList<Pair<String, String>>()
        runBlocking {
            room.realtimeStore.observe("topic", object : RealtimeStoreListener {
                override fun onValueChanged(newValue: String, updatedBy: Participant) { seen += newValue to updatedBy.id }
            })
            room.realtimeStore.setValue("topic", "blue")
        }
        settle { seen.isNotEmpty() }
        // The observer gets the new value together with the participant that set it, here the
        // local "me".
        assertEquals("blue" to "me", seen.single())
        // A read after the set returns the stored value.
        assertEquals("blue", runBlocking { room.realtimeStore.getValue("topic") })
    }

    @Test
    fun roomServicesWalkThroughTheirStates() {
        joined()
        runBlocking {
            room.startRecording()
            room.startHLS()
            room.startLivestream(listOf(LivestreamOutput("rtmp://live/app", "key")))
            room.startTranscription(TranscriptionConfig())
            room.startTranslation()
            room.startWhiteboard()
        }
        // The wait covers only these four started entries; transcription and translation are
        // checked after the stops.
        settle { listOf("rec:RECORDING_STARTED", "hls:HLS_STARTED", "live:LIVESTREAM_STARTED", "whiteboard:on").all { it in log } }
        runBlocking {
            room.stopRecording()
            room.stopHLS()
            room.stopLivestream()
            room.stopTranscription()
            room.stopTranslation()
            room.stopWhiteboard()
        }
        settle { "rec:RECORDING_STOPPED" in log && "whiteboard:off" in log }
        // Each RecordingState appears exactly once, in declaration order, across the start and
        // stop.
        assertEquals(RecordingState.entries.map { "rec:$it" }, log.filter { it.startsWith("rec:") })
        // Transcription states are checked the same way: every entry once, in order.
        assertEquals(TranscriptionState.entries.map { "transcription:$it" }, log.filter { it.startsWith("transcription:") })
        assertEquals(TranslationState.entries.map { "translation:$it" }, log.filter { it.startsWith("translation:") })
        // For HLS, only the presence of the starting and stopped states is required, not the full
        // order.
        assertTrue(log.filter { it.startsWith("hls:") }.containsAll(listOf("hls:HLS_STARTING", "hls:HLS_STOPPED")))
        // A service already running is refused with its code.
        runBlocking { room.startRecording() }
        // After a fresh start, a second start fails with the already-in-requested-state code.
        val again = runCatching { runBlocking { room.startRecording() } }.exceptionOrNull() as VideoSDKException
        assertEquals(VideoSDKError.ERROR_ALREADY_IN_REQUESTED_STATE.code, again.code)
    }

    @Test
    fun dataRelayAndExternalCallsReachTheListeners() {
        joined()
        runBlocking { room.send("hello") }
        // An injected data message from p2, marked binary, must reach onDataReceived with its
        // payload logged as text.
        engineSays("dataMessage", """{"from":"p2","payload":"aGk=","isBinary":true,"reliability":"RELIABLE","timestamp":1}""")
        engineSays("webcamRequested", """{"participantId":"p2"}""")
        engineSays("mediaRelayRequestReceived", """{"meetingId":"r3","peerId":"p5","displayName":"Zed"}""")
        settle { "data:p2:hi" in log && "webcamAsked" in log && "relayAsked:Zed" in log }
        // The receiver is invoked directly with intents that carry only the state extra.
        PhoneCallBroadcastReceiver().onReceive(app, Intent().putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING))
        PhoneCallBroadcastReceiver().onReceive(app, Intent().putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK))
        PhoneCallBroadcastReceiver().onReceive(app, Intent().putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE))
        // The listener overrides only the ringing and hangup callbacks, so the off-hook step adds
        // no call: entry, and both entries report INCOMING.
        assertEquals(listOf("call:ringing:INCOMING", "call:hangup:INCOMING"), log.filter { it.startsWith("call:") })
        // The camera pauses while the app's activity is stopped and comes back when it resumes.
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        // A camera with default characteristics is enough for enableCam here.
        shadowOf(app.getSystemService(Context.CAMERA_SERVICE) as CameraManager).addCamera("0", characteristics)
        runBlocking { room.enableCam() }
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        val lifecycle = CamLifecycleCallbacks()
        // Stopping an activity turns the camera off.
        lifecycle.onActivityStopped(activity)
        settle { !room.isCamEnabled }
        // Resuming turns it back on.
        lifecycle.onActivityResumed(activity)
        settle { room.isCamEnabled }
    }

    @Test
    fun permissionsAreGrantedOrAskedFor() {
        var granted = false
        val handler = object : PermissionHandler() {
            override fun onGranted() { granted = true }
        }
        // With both permissions already granted, the handler's onGranted runs at once.
        VideoSDK.checkPermissions(app, listOf(live.videosdk.rtc.android.permission.Permission.video), permissionHandler = handler)
        assertTrue(granted)
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        granted = false
        // With camera permission denied, onGranted is not called.
        VideoSDK.checkPermissions(app, listOf(live.videosdk.rtc.android.permission.Permission.video), permissionHandler = handler)
        assertFalse(granted)
        // Instead, Permissions.RequestActivity is started to ask for the permission.
        assertEquals(Permissions.RequestActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}
