/*
 * Drives the React Native module's methods by name, with the argument shapes JavaScript would
 * pass, under Robolectric on the loopback engine, and checks the promise results and the events
 * the module emits. Most tests first join room r1 through the harness. They then call methods and
 * wait for the matching event by name, sometimes with a predicate over its payload. Engine-side
 * events are injected with engineSays, which hands a name and a JSON body to
 * VideoSDKBridge.onEvent. Failures are checked by rejection code or message, not by exceptions,
 * and the harness is closed after every test.
 */
package live.videosdk.rncore

import android.app.Activity
import android.content.Intent
import android.telephony.TelephonyManager
import android.view.SurfaceView
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import com.facebook.react.uimanager.ViewManagerPropertyUpdater
import live.videosdk.rncore.ModuleHarness.Companion.array
import live.videosdk.rncore.ModuleHarness.Companion.map
import live.videosdk.rtc.android.ScreenShareService
import live.videosdk.rtc.android.VideoSDK
import live.videosdk.rtc.android.internal.ffi.VideoSDKBridge
import live.videosdk.rtc.android.lib.VideoSDKError
import live.videosdk.rtc.android.listeners.VideoFrameProcessor
import live.videosdk.stubs.ShadowMediaProjectionManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import videosdk.org.webrtc.VideoFrame

/** The module's jobs, called as JavaScript calls them, on the loopback engine. */
@RunWith(RobolectricTestRunner::class)
class VideoSDKRoomModuleTest {
  /**
   * A ModuleHarness built per test instance, since JUnit creates a new instance for each test
   * method; tearDown closes it.
   */
  private val rn = ModuleHarness()
  /**
   * Rejection codes are compared as text, so the SDK's integer code is turned into its decimal
   * string once here. Tests that expect an invalid-parameter rejection reuse it, for example for
   * calls on an unknown participant or on a released room.
   */
  private val invalid = VideoSDKError.ERROR_INVALID_PARAMETER.code.toString()

  /**
   * Runs after every test, whether it passed or failed.
   */
  @After
  fun tearDown() = rn.close()

  /**
   * Emits an event as if the native engine had sent it. The name selects the event and the JSON
   * string is its body, which the module turns into a JavaScript event.
   */
  private fun engineSays(name: String, json: String) = VideoSDKBridge.onEvent(name, json)

  /**
   * The module's stream events nest the stream under "stream". The !! turns a missing map into a
   * NullPointerException, which fails the test.
   */
  private fun streamOf(event: ReadableMap) = event.getMap("stream")!!

  @Test
  fun roomLifecycle() {
    // The peers string lists loopback peers as id:name, so p2 joins as Bob. The returned creation
    // map holds the local id, the display name and the handle that the release below must match.
    val created = rn.joined(peers = "p2:Bob")
    assertEquals("me", created.getString("localParticipantId"))
    assertEquals("Ann", created.getString("localDisplayName"))
    val bob = rn.event("participantJoined").getMap("participant")!!
    assertEquals(listOf("p2", "Bob", false), listOf(bob.getString("id"), bob.getString("displayName"), bob.getBoolean("isLocal")))
    // No key provider is set in this test, so the query resolves false.
    assertEquals(false, rn.ok("e2eeEnabled", "r1"))
    rn.ok("changeMode", "r1", "RECV_ONLY")
    assertEquals("RECV_ONLY", rn.event("participantModeChanged").getMap("data")!!.getString("mode"))

    rn.ok("switchTo", "r1", "r2", null)
    // Both the first join and the switch emit roomJoined. The predicate skips the first one, which
    // has no switchRoomId, and picks the one naming r2.
    assertEquals("r2", rn.event("roomJoined") { it.getString("switchRoomId") != null }.getString("switchRoomId"))
    rn.ok("leave", "r1")
    // The reason arrives as a map, and its name field identifies why the room was left.
    assertEquals("MANUAL_LEAVE_CALLED", rn.event("roomLeft").getMap("reason")!!.getString("name"))
    // A release carrying an earlier room's handle is ignored; the room's own handle releases it.
    rn.ok("release", "r1", "stale")
    // The room stays registered because "stale" is not the handle this room was created with.
    assertTrue(BridgeRegistry.rooms.containsKey("r1"))
    rn.ok("release", "r1", created.getString("handle"))
    // Once released, r1 is no longer known, so any call naming it rejects with the
    // invalid-parameter code.
    assertEquals(invalid, rn.await("e2eeEnabled", "r1").code)
  }

  @Test
  fun camAndMic() {
    rn.joined()
    // A null options argument enables the camera without a custom track.
    rn.ok("enableCam", "r1", null)
    assertEquals("video", streamOf(rn.event("streamEnabled")).getString("kind"))
    rn.ok("setWebcamQuality", "r1", "s1t1")
    rn.ok("unmuteMic", "r1", null)
    // The earlier video streamEnabled is still among the events, so the predicate selects the
    // audio one.
    rn.event("streamEnabled") { streamOf(it).getString("kind") == "audio" }
    rn.ok("muteMic", "r1")
    // The disable events are told apart by kind in the same way as the enable events.
    rn.event("streamDisabled") { streamOf(it).getString("kind") == "audio" }
    rn.ok("disableCam", "r1")
    rn.event("streamDisabled") { streamOf(it).getString("kind") == "video" }
  }

  @Test
  fun screenShareThroughTheActivityResult() {
    rn.joined()
    // A capture track: the accepted consent creates it, and sharing it presents "me" while the
    // share's service runs.
    val track = rn.call("createScreenShareVideoTrack", null)
    // peek leaves the started intent in place, so the next line can still take it.
    rn.settle("capture asked") { shadowOf(rn.activity).peekNextStartedActivityForResult() != null }
    val asked = shadowOf(rn.activity).nextStartedActivityForResult
    // The consent activity is started with request code 21316, and the result below is delivered
    // back under that same code.
    assertEquals(21316, asked.requestCode)
    // The granted consent intent comes from the ShadowMediaProjectionManager stub.
    rn.context.onActivityResult(rn.activity, 21316, Activity.RESULT_OK, ShadowMediaProjectionManager.consentGranted())
    rn.settle("track") { track.settled }
    // Passing the created track's id makes the share publish that track rather than asking for
    // consent again.
    rn.ok("enableScreenShare", "r1", map("trackId" to track.map.getString("trackId")))
    assertEquals("share", streamOf(rn.event("streamEnabled")).getString("kind"))
    assertEquals("me", rn.event("presenterChanged").getString("participantId"))
    // Starting the share starts ScreenShareService in the application.
    assertEquals(ScreenShareService::class.java.name, shadowOf(rn.app).nextStartedService.component?.className)
    rn.ok("disableScreenShare", "r1")
    assertEquals("share", streamOf(rn.event("streamDisabled")).getString("kind"))
    // When the share ends, presenterChanged carries a null participantId.
    rn.event("presenterChanged") { it.isNull("participantId") }
    assertEquals(ScreenShareService::class.java.name, shadowOf(rn.app).nextStoppedService.component?.className)
    // A share whose permission is denied rejects with the SDK's code.
    val share = rn.call("enableScreenShare", "r1", null)
    rn.settle("share asked") { shadowOf(rn.activity).nextStartedActivityForResult != null }
    // RESULT_CANCELED with no data intent is how the denial is delivered.
    rn.context.onActivityResult(rn.activity, 21316, Activity.RESULT_CANCELED, null)
    rn.settle("denied") { share.settled }
    assertEquals(VideoSDKError.ERROR_GET_DISPLAY_MEDIA_PERMISSION_DENIED.code.toString(), share.code)
  }

  @Test
  fun participantControl() {
    rn.joined(peers = "p2:Bob")
    rn.event("participantJoined")
    // Each of these eight per-participant methods is called on p2 with no further arguments and
    // must resolve.
    for (m in listOf("enableParticipantCam", "disableParticipantCam", "enableParticipantMic", "disableParticipantMic",
      "consumeMicStreams", "stopConsumingMicStreams", "consumeWebcamStreams", "stopConsumingWebcamStreams")) rn.ok(m, "r1", "p2")
    rn.ok("setQuality", "r1", "p2", "high")
    rn.ok("setScreenShareQuality", "r1", "p2", "low")
    rn.ok("setViewPort", "r1", "p2", 320, 180)
    rn.ok("pin", "r1", "p2", "CAM")
    // Pinning with type CAM is reported through pinStateChanged, with data.cam set to true.
    assertTrue(rn.event("pinStateChanged").getMap("data")!!.getBoolean("cam"))
    // A null type is passed to unpin.
    rn.ok("unpin", "r1", "p2", null)
    // The local participant is found too: its capture fails only because no frame reaches this
    // engine.
    rn.ok("enableCam", "r1", null)
    rn.event("streamEnabled")
    // The call finds "me", so it gets past participant lookup. It is the capture itself that
    // rejects.
    val capture = rn.await("captureImage", "r1", "me", 640, 480, "on")
    assertEquals(VideoSDKError.ERROR_CAPTURE_IMAGE_FAILED.code.toString(), capture.code)
    rn.ok("removeParticipant", "r1", "p2")
    // Removing p2 produces participantLeft naming p2.
    assertEquals("p2", rn.event("participantLeft").getString("participantId"))
    // An unknown participant id makes pin reject with the invalid-parameter code.
    assertEquals(invalid, rn.await("pin", "r1", "ghost", null).code)
  }

  @Test
  fun streams() {
    rn.joined(peers = "p2:Bob")
    engineSays("streamEnabled", """{"peerId":"p2","kind":"video","streamId":"s1","consumerId":"c1"}""")
    val enabled = rn.event("streamEnabled")
    // The engine's peerId and streamId appear in the module event as participantId and stream id.
    assertEquals(listOf("p2", "s1"), listOf(enabled.getString("participantId"), streamOf(enabled).getString("id")))
    rn.ok("pauseStream", "r1", "p2", "s1")
    rn.ok("resumeStream", "r1", "p2", "s1")
    rn.ok("pauseAllStreams", "r1", "video")
    // The kind given to pauseAllStreams is echoed in the event.
    assertEquals("video", rn.event("pausedAllStreams").getString("kind"))
    // A null kind is accepted for resuming.
    rn.ok("resumeAllStreams", "r1", null)
    rn.event("resumedAllStreams")
    rn.ok("enableAdaptiveSubscriptions", "r1")
    rn.ok("disableAdaptiveSubscriptions", "r1")
    // An unknown stream id rejects with action-not-supported, not with invalid-parameter.
    assertEquals(VideoSDKError.ERROR_ACTION_NOT_SUPPORTED.code.toString(), rn.await("pauseStream", "r1", "p2", "nope").code)
  }

  @Test
  fun remoteVideoRendersInTheWebRTCView() {
    rn.joined(peers = "p2:Bob")
    rn.event("participantJoined")
    engineSays("streamEnabled", """{"peerId":"p2","kind":"video","streamId":"s1","consumerId":"c1"}""")
    // The stream's id is what the view takes as its streamURL prop.
    val stream = streamOf(rn.event("streamEnabled"))
    // As React makes the view: through the package's manager, with the stream's URL as a prop.
    @Suppress("UNCHECKED_CAST")
    val manager = VideoSDKReactPackage().createViewManagers(rn.context).single() as ViewManager<WebRTCView, *>
    val view = manager.createView(1, ThemedReactContext(rn.context, rn.activity, null, -1), null, null, JSResponderHandler())
    // updateProps applies streamURL as React's prop update would.
    ViewManagerPropertyUpdater.updateProps(manager, view, ReactStylesDiffMap(JavaOnlyMap.of("streamURL", stream.getString("id"))))
    rn.activity.setContentView(view)
    // The renderer is the view's first child, and the cast fails if it is not a SurfaceView.
    val renderer = view.getChildAt(0) as SurfaceView
    // Each callback registered on the shadow's fake surface holder is told that the surface was
    // created, as the system would tell it.
    shadowOf(renderer).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(renderer.holder) }
    rn.settle("first frame") { view.frameWidth > 0 }
    // The first frame sets the view's frame size to 640 by 360.
    assertEquals(listOf(640, 360), listOf(view.frameWidth, view.frameHeight))
    // The stats array for p2 is read from its first entry, which must report frames after
    // rendering.
    val stats = (rn.ok("getVideoStats", "r1", "p2") as ReadableArray).getMap(0)!!
    assertTrue(stats.getDouble("frames") > 0)
  }

  @Test
  fun stats() {
    rn.joined(peers = "p2:Bob")
    rn.event("participantJoined")
    for (m in listOf("getVideoStats", "getAudioStats", "getShareStats", "getShareAudioStats")) {
      // p2 has no streams in this test, so each of the four stats queries resolves to an empty
      // array.
      assertEquals(0, (rn.ok(m, "r1", "p2") as ReadableArray).size())
    }
    assertNotNull(rn.ok("getTransportStats", "r1", "me"))
    // An unknown participant makes stats reject with the invalid-parameter code.
    assertEquals(invalid, rn.await("getVideoStats", "r1", "ghost").code)
  }

  @Test
  fun consentResponses() {
    rn.joined()
    engineSays("entryRequested", """{"peerId":"p9","name":"Eve"}""")
    assertEquals("Eve", rn.event("entryRequested").getString("name"))
    rn.ok("respondEntry", "r1", "p9", "allowed")
    // The lower-case decision "allowed" comes back in the event as ALLOWED.
    assertEquals("ALLOWED", rn.event("entryResponded").getString("decision"))
    // Each request is answered once.
    assertEquals(invalid, rn.await("respondEntry", "r1", "p9", "denied").code)
    engineSays("micRequested", """{"participantId":"p2"}""")
    rn.event("micRequested")
    rn.ok("respondMicRequest", "r1", "p2", true)
    // Accepting the mic request publishes a local audio stream.
    rn.event("streamEnabled") { streamOf(it).getString("kind") == "audio" }
    engineSays("webcamRequested", """{"participantId":"p2"}""")
    rn.event("webcamRequested")
    // The rejection is only required to resolve; no event is awaited for it.
    rn.ok("respondWebcamRequest", "r1", "p2", false)
  }

  @Test
  fun mediaRelay() {
    rn.joined()
    // The relay names room r2, a null second argument and the kinds audio and video.
    rn.ok("requestMediaRelay", "r1", "r2", null, array("audio", "video"))
    assertEquals("r2", rn.event("mediaRelayStarted").getString("relayRoomId"))
    rn.ok("stopMediaRelay", "r1", "r2")
    rn.event("mediaRelayStopped")
    engineSays("mediaRelayRequestReceived", """{"meetingId":"r3","peerId":"p5","displayName":"Zed"}""")
    assertEquals("Zed", rn.event("mediaRelayRequestReceived").getString("displayName"))
    rn.ok("respondMediaRelayRequest", "r1", "r3", true)
    // Answering the same relay request a second time rejects.
    assertEquals(invalid, rn.await("respondMediaRelayRequest", "r1", "r3", false).code)
  }

  @Test
  fun dataAndPubSub() {
    // A second room, r9, exists only so that releasing it can be checked against r1's
    // subscription.
    rn.ok("createRoom", map("roomId" to "r9", "token" to "t"))
    rn.joined()
    rn.ok("send", "r1", "hello", true)
    // The byte array holds 1 and 255, the top of the unsigned byte range.
    rn.ok("sendBinary", "r1", array(1, 255), false)
    rn.ok("pubsubSubscribe", "r1", "chat", null)
    // The payload object is delivered back as a nested map, so payload.n reads 1.
    rn.ok("pubsubPublish", "r1", "chat", "hi", map("persist" to true, "payload" to map("n" to 1)))
    val got = rn.event("pubsubMessage")
    assertEquals("chat", got.getString("topic"))
    val message = got.getMap("message")!!
    assertEquals(listOf("hi", "me"), listOf(message.getString("message"), message.getString("senderId")))
    assertEquals(1, message.getMap("payload")!!.getInt("n"))
    // Releasing another room leaves this room's subscription in place, so it can still be undone.
    rn.ok("release", "r9", null)
    rn.ok("pubsubUnsubscribe", "r1", "chat")
    rn.ok("pubsubSubscribe", "r1", "news", null)
    // After unsubscribing from chat, this publish must not be delivered, while the news publish
    // must be.
    rn.ok("pubsubPublish", "r1", "chat", "unheard", null)
    rn.ok("pubsubPublish", "r1", "news", "heard", null)
    rn.event("pubsubMessage") { it.getString("topic") == "news" }
    // Recorded event names end in _pubsubMessage. Exactly chat and then news proves that "unheard"
    // never arrived.
    assertEquals(listOf("chat", "news"), rn.events.filter { it.first.endsWith("_pubsubMessage") }.map { (it.second as ReadableMap).getString("topic") })
  }

  @Test
  fun realtimeStore() {
    rn.joined()
    rn.ok("storeObserve", "r1", "color")
    rn.ok("storeSet", "r1", "color", "blue")
    val changed = rn.event("storeChanged")
    // The change event reports key, value and the participant that set it, here the local "me".
    assertEquals(listOf("color", "blue", "me"), listOf(changed.getString("key"), changed.getString("value"), changed.getString("updatedBy")))
    assertEquals("blue", rn.ok("storeGet", "r1", "color"))
    rn.ok("storeStopObserving", "r1", "color")
    rn.ok("storeSet", "r1", "color", "red")
    assertEquals("red", rn.ok("storeGet", "r1", "color"))
    // Observation stopped before "red" was set, so only the "blue" change was emitted, while
    // storeGet still returns the new value.
    assertEquals(1, rn.names().count { it == "storeChanged" })
  }

  @Test
  fun recordingHlsAndLivestream() {
    rn.joined()
    rn.ok("startRecording", "r1", map("webhookUrl" to "https://hook", "config" to map("layout" to map("type" to "GRID"))))
    rn.event("recordingStarted")
    rn.ok("stopRecording", "r1")
    // Several recording state events arrive, so the predicate waits for the stopped one.
    rn.event("recordingStateChanged") { it.getString("state") == "RECORDING_STOPPED" }
    rn.ok("startHLS", "r1", null)
    rn.event("hlsStateChanged") { it.getMap("data")!!.getString("status") == "HLS_STARTED" }
    rn.ok("stopHLS", "r1")
    rn.ok("startLivestream", "r1", array(map("url" to "rtmp://x", "streamKey" to "k")), null)
    rn.event("livestreamStarted")
    rn.ok("stopLivestream", "r1")
    rn.event("livestreamStopped")
    // Outputs missing a url or stream key leave nothing to stream to.
    assertEquals("ERROR_BRIDGE_UNEXPECTED", rn.await("startLivestream", "r1", array(map("url" to "rtmp://x")), null).code)
  }

  @Test
  fun transcriptionAndTranslation() {
    rn.joined()
    rn.ok("startTranscription", "r1", map("webhookUrl" to "https://hook", "summary" to map("enabled" to true, "prompt" to "notes")))
    // The transcription config carries a webhook and a summary with a prompt, and the start is
    // confirmed through data.status.
    rn.event("transcriptionStateChanged") { it.getMap("data")!!.getString("status") == "TRANSCRIPTION_STARTED" }
    rn.ok("stopTranscription", "r1")
    rn.ok("startTranslation", "r1", map("languages" to "fr"))
    rn.event("translationStateChanged") { it.getMap("data")!!.getString("status") == "TRANSLATION_STARTED" }
    rn.ok("changeTranslationLanguage", "r1", "de")
    // Changing the language emits an event that carries the new language.
    assertEquals("de", rn.event("translationLanguageChanged").getString("language"))
    rn.ok("stopTranslation", "r1")
  }

  @Test
  fun whiteboardAndFiles() {
    rn.joined()
    rn.ok("startWhiteboard", "r1")
    assertTrue(rn.event("whiteboardStarted").getString("url")!!.isNotEmpty())
    rn.ok("stopWhiteboard", "r1")
    rn.event("whiteboardStopped")
    // Upload resolves to a URL string, and fetching that URL with the same token returns the
    // uploaded base64 unchanged.
    val url = rn.ok("uploadBase64File", "r1", "aGk=", "tok", "a.txt") as String
    assertEquals("aGk=", rn.ok("fetchBase64File", "r1", url, "tok"))
    // A URL that was never uploaded rejects with the file-fetch-failed code.
    assertEquals(VideoSDKError.ERROR_FILE_FETCH_FAILED.code.toString(), rn.await("fetchBase64File", "r1", "loopback://none", "tok").code)
  }

  @Test
  fun endToEndEncryption() {
    rn.joined()
    // Setting a key provider with per-participant keys turns E2EE on for the joined room.
    rn.ok("setKeyProvider", "secret", map("p2" to "k2"))
    assertEquals(true, rn.ok("e2eeEnabled", "r1"))
    rn.ok("setE2EEParticipantKey", "p3", "k3")
    rn.ok("removeKeyProvider")
    // Removing the provider turns E2EE off again.
    assertEquals(false, rn.ok("e2eeEnabled", "r1"))
  }

  @Test
  fun effectsProcessorsAndFlash() {
    rn.joined()
    // The call resolves to the applied config, whose framing.maxZoom reads back 1.5.
    val set = rn.ok("setVideoEffects", map("pipeline" to "legacy", "framing" to map("enabled" to true, "maxZoom" to 1.5))) as ReadableMap
    assertEquals(1.5, set.getMap("framing")!!.getDouble("maxZoom"), 0.0)
    // The applied-config query returns the same map that setVideoEffects resolved with.
    assertEquals(set.toHashMap(), (rn.ok("getAppliedVideoEffectsConfig") as ReadableMap).toHashMap())
    rn.ok("publishFramingSubject", 0.5, 0.5, 0.2, 0.2)
    // A non-numeric maxZoom rejects with the invalid-parameter code.
    assertEquals(invalid, rn.await("setVideoEffects", map("framing" to map("maxZoom" to "big"))).code)
    val processor = object : VideoFrameProcessor {
      // The processor returns each frame unchanged.
      override fun onFrameCaptured(videoFrame: VideoFrame?) = videoFrame!!
    }
    VideoProcessorRegistry.register("same", processor)
    rn.ok("applyVideoProcessor", "r1", "same")
    // Applying by registered name installs that exact processor instance on VideoSDK, checked by
    // identity.
    assertTrue(VideoSDK.videoFrameProcessor === processor)
    rn.ok("removeVideoProcessor", "r1")
    assertNull(VideoSDK.videoFrameProcessor)
    // A name that was never registered rejects with the invalid-parameter code.
    assertEquals(invalid, rn.await("applyVideoProcessor", "r1", "unknown").code)
    rn.ok("setScreenFlash", true)
    // Screen flash is present on VideoSDK while enabled and cleared when disabled.
    assertNotNull(VideoSDK.screenFlash)
    rn.ok("setScreenFlash", false)
    assertNull(VideoSDK.screenFlash)
  }

  @Test
  fun preCallTest() {
    // The pre-call test runs without a joined room, so VideoSDK is initialized directly.
    VideoSDK.initialize(rn.app)
    val result = rn.ok("runPreCallTest", "t1", map("token" to "tok", "audioOnly" to true)) as ReadableMap
    // With audioOnly set, the result reports the microphone status and includes the id of a
    // microphone track.
    assertTrue(result.getMap("microphone")!!.getBoolean("status"))
    assertTrue(result.hasKey("microphoneTrackId"))
    rn.ok("stopPreCallTest", "t1")
    // A custom track id that does not exist rejects, and here the code is the error's enum name,
    // not its number.
    assertEquals(VideoSDKError.ERROR_INVALID_CUSTOM_VIDEO_TRACK.name, rn.await("runPreCallTest", "t2", map("videoTrack" to map("trackId" to "gone"))).code)
  }

  @Test
  fun phoneCallsThroughTheManifestReceiver() {
    rn.joined()
    for (state in listOf(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE)) {
      // The broadcasts go through the application, so they reach the manifest-declared receiver.
      rn.app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state))
    }
    assertEquals("incoming", rn.event("externalCallHangup").getString("callType"))
    // Ringing, off-hook and idle produce the three call events in that order, and the hangup
    // reports callType incoming.
    assertEquals(listOf("externalCallRinging", "externalCallAnswered", "externalCallHangup"), rn.names().filter { it.startsWith("externalCall") })
  }

  @Test
  fun devices() {
    VideoSDK.initialize(rn.app)
    val cameras = rn.ok("getCameras") as ReadableArray
    // The first camera entry is reported with kind videoinput.
    assertEquals("videoinput", cameras.getMap(0)!!.getString("kind"))
    assertTrue(rn.ok("getMics") is ReadableArray)
    rn.ok("getSelectedVideoDevice")
    rn.ok("getSelectedAudioDevice")
  }

  @Test
  fun logs() {
    assertNotNull(rn.ok("getBuildId"))
    rn.ok("setSdkInfo", "rn", "1.0")
    rn.ok("setLogLevel", "debug")
    // An unrecognised level string rejects with ERROR_BRIDGE_UNEXPECTED.
    assertEquals("ERROR_BRIDGE_UNEXPECTED", rn.await("setLogLevel", "loud").code)
    assertEquals(true, rn.ok("enableLogForwarding"))
    // With forwarding enabled, an engine log line reaches JavaScript with its level and message.
    engineSays("logMessage", """{"level":"warn","message":"disk low"}""")
    val line = rn.event("logMessage")
    assertEquals(listOf("warn", "disk low"), listOf(line.getString("level"), line.getString("message")))
    rn.ok("disableLogForwarding")
  }

  @Test
  fun customTracks() {
    rn.joined()
    val camera = rn.ok("createCameraVideoTrack", map("encoderConfig" to "h480p_w640p", "facingMode" to "front")) as ReadableMap
    // The created track's settings echo the requested facingMode.
    assertEquals("front", camera.getMap("settings")!!.getString("facingMode"))
    val mic = rn.ok("createMicrophoneAudioTrack", map("noiseConfig" to map("echoCancellation" to true))) as ReadableMap
    assertTrue(mic.getMap("settings")!!.getMap("noiseConfig")!!.getBoolean("echoCancellation"))
    // Enabling the camera with a trackId publishes that custom track.
    rn.ok("enableCam", "r1", map("trackId" to camera.getString("trackId")))
    rn.event("streamEnabled") { streamOf(it).getString("kind") == "video" }
    // A released track is stopped and unregistered, so it can no longer be published.
    val micId = mic.getString("trackId")
    rn.ok("releaseTrack", micId)
    assertEquals(micId, rn.event("customTrackEnded").getString("trackId"))
    // Once released, the mic track's id is unknown, so changing to it rejects with the
    // invalid-custom-audio-track code.
    assertEquals(VideoSDKError.ERROR_INVALID_CUSTOM_AUDIO_TRACK.code.toString(), rn.await("changeMic", "r1", map("trackId" to micId)).code)
  }

  @Test
  fun argumentErrorsRejectBeforeAnythingRuns() {
    // Compares the rejection's message, not its code, so each case checks the exact text naming
    // the method and the argument.
    fun rejects(expected: String, method: String, vararg args: Any?) =
      assertEquals(expected, rn.await(method, *args).message)
    rejects("createRoom: `config` must be an object.", "createRoom", "r1")
    rejects("join: `roomId` must be a string.", "join", 7)
    rejects("pin: `type` must be a string or null.", "pin", "r1", "p2", 3)
    rejects("setQuality: `quality` must be one of low, med, high, or s0t0-s2t2.", "setQuality", "r1", "p2", "ultra")
    rejects("pauseAllStreams: `kind` must be one of audio, video, share, all, or null.", "pauseAllStreams", "r1", "smell")
    rejects("storeSet: `value` must be a string.", "storeSet", "r1", "k", null)
    rejects("respondEntry: `decision` must be either allowed or denied.", "respondEntry", "r1", "p2", "maybe")
    rejects("sendBinary: `data` must be an array.", "sendBinary", "r1", "01", true)
    rejects("pubsubPublish: `options.payload` must be an object or null.", "pubsubPublish", "r1", "t", "m", map("payload" to "x"))
    // A roomId that was never created is reported by name.
    rejects("Unknown roomId nowhere", "join", "nowhere")
    // No call above got as far as emitting an event.
    assertTrue(rn.events.isEmpty())
  }
}
