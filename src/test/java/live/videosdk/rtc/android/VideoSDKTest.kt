/*
 * Exercises VideoSDK's device, audio route, pre-call, end-to-end key, log forwarding and
 * screen-share paths on Robolectric, with faked permissions, a microphone feature and one back
 * camera. Setup installs these fakes before VideoSDK.initialize. Tests that need a room call
 * joinedRoom, which keeps the room in the room field so tearDown can leave it and drain the main
 * looper. Engine events are injected through VideoSDKBridge.onEvent with JSON in the engine's
 * shape.
 */
package live.videosdk.rtc.android

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import live.videosdk.rtc.android.internal.ffi.VideoSDKBridge
import live.videosdk.rtc.android.lib.VideoSDKError
import live.videosdk.rtc.android.lib.VideoSDKException
import live.videosdk.rtc.android.lib.e2ee.BaseKeyProvider
import live.videosdk.rtc.android.listeners.RoomEventListener
import live.videosdk.rtc.android.mediaDevice.FacingMode
import live.videosdk.rtc.android.precall.PreCallTestOptions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

/** The SDK's own jobs beside the room: devices, audio routes, pre-call test, E2EE keys, logs, share. */
@RunWith(RobolectricTestRunner::class)
class VideoSDKTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set only by joinedRoom; null means the test joined nothing, and tearDown then skips leaving.
     */
    private var room: Room? = null

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true)
        // One back-facing camera with id 0, so getCameras in devicesAndAudioRoutesAreListed yields
        // exactly one entry.
        val back = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(app.getSystemService(Context.CAMERA_SERVICE) as CameraManager).addCamera("0", back)
        usePacedMicrophone()
        VideoSDK.initialize(app)
    }

    @After
    fun tearDown() {
        // leave suspends, so it is run blocking. The main looper is then idled so work posted
        // during the leave runs before the next test.
        room?.let { runBlocking { it.leave() } }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Mic and camera start off, so a join opens no device and each test turns on only what it
     * checks.
     */
    private fun joinedRoom(): Room = VideoSDK.createRoom("room-1", "token", "Ann", micEnabled = false, camEnabled = false)
        .also { room = it; onAppThreads { it.join() } }

    @Test
    fun devicesAndAudioRoutesAreListed() {
        val camera = VideoSDK.getCameras().single()
        assertEquals(FacingMode.back, camera.facingMode)
        assertTrue(VideoSDK.getDevices().any { it.deviceId == camera.deviceId })
        // Robolectric's audio manager reports no outputs: the lists are empty, not failing.
        assertEquals(emptyList<Any>(), VideoSDK.getMics())
        val room = joinedRoom()
        // A known route name is accepted even though getMics lists nothing, while an unknown name
        // is rejected with ERROR_INVALID_PARAMETER.
        runBlocking { room.changeMic("SPEAKER_PHONE") }
        val unknown = runCatching { runBlocking { room.changeMic("TELEPORT") } }.exceptionOrNull() as VideoSDKException
        assertEquals(VideoSDKError.ERROR_INVALID_PARAMETER.code, unknown.code)
        assertTrue(VideoSDK.getActiveAudioDevice() != null)
    }

    @Test
    fun preCallTestOpensTheMicrophoneAndReports() {
        // audioOnly leaves the camera out, so only the microphone result is filled in.
        val result = onAppThreads { VideoSDK.runPreCallTest(PreCallTestOptions(token = "t", audioOnly = true)) }
        assertTrue(result.microphone!!.status)
        assertNull(result.camera)
        // Stops the track the test opened so the microphone is not held after the test.
        result.microphone!!.track?.stop()
    }

    @Test
    fun e2eeKeysFollowTheProviderAndTheParticipants() {
        val provider = BaseKeyProvider().apply { setSharedKey("secret") }
        VideoSDK.setKeyProvider(provider)
        val room = joinedRoom()
        // A provider set before the join turns E2EE on for the room.
        assertTrue(room.e2eeEnabled)
        VideoSDK.setParticipantKey("p2", "k2")
        VideoSDKBridge.onEvent("participantJoined", """{"id":"p2","name":"Bob"}""")
        // Once p2 leaves, its key must leave the provider's key map; this is checked as a
        // condition that may take a moment to hold.
        VideoSDKBridge.onEvent("participantLeft", """{"peerId":"p2","reason":1002}""")
        settle("key dropped") { provider.keyMap.isEmpty() }
        VideoSDK.removeKeyProvider()
        assertFalse(room.e2eeEnabled)
        // With no provider, setting a participant key fails with ERROR_INVALID_PARAMETER instead
        // of being stored.
        val early = runCatching { VideoSDK.setParticipantKey("p3", "k3") }.exceptionOrNull() as VideoSDKException
        assertEquals(VideoSDKError.ERROR_INVALID_PARAMETER.code, early.code)
    }

    @Test
    fun logLinesAreForwardedWhileAsked() {
        val lines = CopyOnWriteArrayList<Pair<String, String>>()
        assertTrue(VideoSDK.enableLogForwarding { level, message -> lines += level to message })
        VideoSDKBridge.onEvent("logMessage", """{"level":"warn","message":"disk low"}""")
        // The empty message is not forwarded, and neither is the line sent after
        // disableLogForwarding, so only the first line is expected.
        VideoSDKBridge.onEvent("logMessage", """{"level":"info","message":""}""")
        VideoSDK.disableLogForwarding()
        VideoSDKBridge.onEvent("logMessage", """{"level":"warn","message":"after"}""")
        assertEquals(listOf("warn" to "disk low"), lines)
    }

    @Test
    fun screenShareWithoutConsentIsRefusedAndItsServiceStopped() {
        val room = joinedRoom()
        val errors = CopyOnWriteArrayList<Int>()
        room.addEventListener(object : RoomEventListener() {
            override fun onError(error: VideoSDKError) { errors += error.code }
        })
        // An activity result without a projection grant: no MediaProjection comes of it.
        val refused = runCatching { onAppThreads { room.enableScreenShare(Intent()) } }.exceptionOrNull() as VideoSDKException
        // The service is started for the attempt and stopped again after the refusal, and no SHARE
        // stream is left on the local participant.
        assertEquals(VideoSDKError.ERROR_GET_DISPLAY_MEDIA_PERMISSION_DENIED.code, refused.code)
        assertEquals(ScreenShareService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertEquals(ScreenShareService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertFalse(room.localParticipant.streams.values.any { it.kind == MediaType.SHARE })
    }
}
