package live.videosdk.rncore

import android.content.Context
import android.media.projection.MediaProjectionManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Dynamic
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.module.annotations.ReactModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import live.videosdk.rtc.android.CaptureFlash
import live.videosdk.rtc.android.MediaType
import live.videosdk.rtc.android.Participant
import live.videosdk.rtc.android.Room
import live.videosdk.rtc.android.VideoQuality
import live.videosdk.rtc.android.VideoSDK

@ReactModule(name = "VideoSDKRoom")
internal class VideoSDKRoomModule(
  val reactCtx: ReactApplicationContext,
  private val bridgeScope: CoroutineScope,
) : ReactContextBaseJavaModule(reactCtx) {

  /**
   * Options accepted by `enableCam` / `changeCam` / `changeMic`: either a
   * registered [trackId] or free-form [trackOptions] / [deviceId].
   */
  class MediaArgument(
    val trackId: String? = null,
    val trackOptions: ReadableMap? = null,
    val deviceId: String? = null,
  )

  private var pendingScreenShare: PendingScreenShare? = null

  /**
   * Only the digit after "s" picks the quality and the "t" digit is ignored, so "S1T2 " → MEDIUM.
   * Unrecognised or null input gives null.
   */
  private fun videoQualityOf(raw: String?): VideoQuality? = when (raw?.trim()?.lowercase()) {
    "s0t0", "s0t1", "s0t2", "low" -> VideoQuality.LOW
    "s1t0", "s1t1", "s1t2", "medium", "med" -> VideoQuality.MEDIUM
    "s2t0", "s2t1", "s2t2", "high" -> VideoQuality.HIGH
    else -> null
  }

  /**
   * These strings are the media-type names sent across the bridge. Note that SHARE_AUDIO is
   * camel-cased as "shareAudio".
   */
  fun MediaType.wire(): String = when (this) {
    MediaType.VIDEO -> "video"
    MediaType.AUDIO -> "audio"
    MediaType.SHARE -> "share"
    MediaType.SHARE_AUDIO -> "shareAudio"
  }

  // ─────────────────────────────────────────────────────────────────────
  // Helpers
  // ─────────────────────────────────────────────────────────────────────

  private fun withParticipant(
    roomId: String,
    participantId: String,
    promise: Promise,
    block: suspend (Participant) -> Any?,
  ) {
    // A missing participant throws inside withRoom's coroutine, so it is reported as a rejection
    // with CODE_PARTICIPANT_NOT_FOUND.
    withRoom(roomId, promise) { room ->
      val participant = room.participants[participantId]
        ?: raise(CODE_PARTICIPANT_NOT_FOUND, "No participant with id $participantId")
      block(participant)
    }
  }

  /**
   * Build + run a coroutine on [bridgeScope] and convert exceptions to
   * promise rejections through [rejectTyped]. The lambda returns a value
   * to be resolved, or null when no value is needed.
   */
  private fun withRoom(
    roomId: String,
    promise: Promise,
    block: suspend (Room) -> Any?,
  ) {
    // Everything inside the block, including a missing room from RoomRegistry.require, turns into
    // a rejection. A null result resolves with null.
    bridgeScope.launch {
      try {
        val room = RoomRegistry.require(roomId)
        val result = block(room)
        promise.resolve(result)
      } catch (e: Throwable) {
        rejectTyped(promise, e)
      }
    }
  }

  @ReactMethod fun addListener(eventName: String) { /* no-op — event emitter */ }

  @ReactMethod
  
  fun applyVideoProcessor(roomIdArg: Dynamic, nameArg: Dynamic, promise: Promise) {
    val roomId = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "applyVideoProcessor", "roomId", "a string")
    val name = nameArg.stringOrNull() ?: return rejectInvalidArg(promise, "applyVideoProcessor", "name", "a string")
    // The lookup happens before withRoom, so an unknown name rejects even when roomId matches no
    // room.
    val processor = VideoProcessorRegistry.get(name)
    if (processor == null) {
      rejectTyped(
        promise,
        invalidParameter(
          "No VideoFrameProcessor registered under \"$name\". " +
          "Call VideoProcessorRegistry.register(name, processor) from your native module " +
          "before applyVideoProcessor.",
        ),
      )
      return
    }
    withRoom(roomId, promise) { room ->
      room.applyVideoProcessor(processor)
      null
    }
  }

  @ReactMethod
  
  fun captureImage(
    roomIdArg: Dynamic,
    participantIdArg: Dynamic,
    widthArg: Dynamic,
    heightArg: Dynamic,
    flashArg: Dynamic,
    promise: Promise,
  ) {
    val roomId = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "captureImage", "roomId", "a string")
    val participantId = participantIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "captureImage", "participantId", "a string")
    val width = widthArg.intOrNull() ?: return rejectInvalidArg(promise, "captureImage", "width", "a number")
    val height = heightArg.intOrNull() ?: return rejectInvalidArg(promise, "captureImage", "height", "a number")
    if (!flashArg.isAbsent() && flashArg.stringOrNull() == null) {
      return rejectInvalidArg(promise, "captureImage", "flash", "a string or null")
    }
    // Only "on", trimmed and in any case, turns flash on; any other string, and an absent value,
    // gives OFF. So " ON " → ON and "auto" → OFF.
    val flash = when (flashArg.stringOrNull()?.trim()?.lowercase()) {
      "on" -> CaptureFlash.ON
      else -> CaptureFlash.OFF
    }
    // Show the screen flash before the capture starts.
    if (flash == CaptureFlash.ON) installScreenFlash()
    // The capture result may be null, which resolves the promise with null. Note the SDK call
    // takes height before width.
    withParticipant(roomId, participantId, promise) { participant ->
      participant.captureVideo(height, width)?.toMap()
    }
  }

  @ReactMethod
  fun changeCam(roomIdArg: Dynamic, webcam: Dynamic, promise: Promise) {
    val roomId = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "changeCam", "roomId", "a string")
    val arg = mediaArgumentOf(webcam)
    withRoom(roomId, promise) { room ->
      val trackId = arg.trackId ?: run {
        // Legacy one-shot form: create a one-shot CameraCaptureTrack from
        // free-form options and hand it to changeCam.
        val track = buildCameraTrack(arg.trackOptions ?: Arguments.createMap()) as CameraCaptureTrack
        // The one-shot track is disposed whether changeCam succeeds or throws, because no registry
        // entry owns it.
        try {
          room.changeCam(track)
        } finally {
          track.dispose()
        }
        return@withRoom null
      }
      // A registered track is not disposed here. Its lifetime belongs to the registry entry.
      val entry = CaptureSessionRegistry.require(trackId)
      // A null nativeTrack and a track of the wrong kind both reject with the already-disposed
      // code.
      val camera = entry.nativeTrack as? CameraCaptureTrack
        ?: raise(CODE_TRACK_ALREADY_DISPOSED, "Track \"$trackId\" is not a camera track")
      room.changeCam(camera)
    }
  }

  @ReactMethod
  fun changeMic(roomIdArg: Dynamic, microphone: Dynamic, promise: Promise) {
    val roomId = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "changeMic", "roomId", "a string")
    val arg = mediaArgumentOf(microphone)
    withRoom(roomId, promise) { room ->
      val trackId = arg.trackId ?: run {
        val track = buildMicrophoneTrack(arg.trackOptions ?: Arguments.createMap()) as MicrophoneCaptureTrack
        try {
          room.changeMic(track)
        } finally {
          track.dispose()
        }
        return@withRoom null
      }
      val entry = CaptureSessionRegistry.require(trackId)
      val mic = entry.nativeTrack as? MicrophoneCaptureTrack
        ?: raise(CODE_TRACK_ALREADY_DISPOSED, "Track \"$trackId\" is not a microphone track")
      // Register the track the room now uses under the given track id.
      val updatedMic = room.changeMic(mic) ?: raise(
        CODE_INVALID_PARAMETER,
        "changeMic returned null — room had no currentMic to replace (was enableMic called?)",
      )
      // Re-keys the registry so later calls with the same trackId reach the room's current track.
      registerChildTrack(trackId, updatedMic)
      null
    }
  }

  @ReactMethod
  fun changeMode(roomIdArg: Dynamic, modeArg: Dynamic, promise: Promise) {
    val roomId = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "changeMode", "roomId", "a string")
    val raw = modeArg.stringOrNull() ?: return rejectInvalidArg(promise, "changeMode", "mode", "a string")
    // An unknown mode is rejected on the calling thread, before any coroutine is launched.
    val mode = modeOf(raw)
      ?: return rejectInvalidArg(promise, "changeMode", "mode", "one of SEND_AND_RECV, SIGNALLING_ONLY, RECV_ONLY")
    withRoom(roomId, promise) { room ->
      room.changeMode(mode); null
    }
  }

  @ReactMethod
  fun changeTranslationLanguage(roomIdArg: Dynamic, languageArg: Dynamic, promise: Promise) {
    val roomId = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "changeTranslationLanguage", "roomId", "a string")
    val language = languageArg.stringOrNull() ?: return rejectInvalidArg(promise, "changeTranslationLanguage", "language", "a string")
    withRoom(roomId, promise) { room ->
      room.changeTranslationLanguage(language); null
    }
  }

  @ReactMethod
  fun consumeMicStreams(roomIdArg: Dynamic, participantIdArg: Dynamic, promise: Promise) {
    val roomId = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "consumeMicStreams", "roomId", "a string")
    val participantId = participantIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "consumeMicStreams", "participantId", "a string")
    withParticipant(roomId, participantId, promise) { it.consumeMicStreams(); null }
  }

  @ReactMethod
  fun consumeWebcamStreams(roomIdArg: Dynamic, participantIdArg: Dynamic, promise: Promise) {
    val roomId = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "consumeWebcamStreams", "roomId", "a string")
    val participantId = participantIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "consumeWebcamStreams", "participantId", "a string")
    withParticipant(roomId, participantId, promise) { it.consumeWebcamStreams(); null }
  }

  // ───────────── Capture-track creation ─────────────

  @ReactMethod
  
  fun createCameraVideoTrack(optionsArg: Dynamic, promise: Promise) {
    // Null options are accepted only when the argument is absent. Absent options become an empty
    // map, so the builder applies its defaults.
    val options = optionsArg.mapOrNull()
    // A present value that is not a map, such as a string or a number, is rejected.
    if (options == null && !optionsArg.isAbsent()) {
      return rejectInvalidArg(promise, "createCameraVideoTrack", "options", "an object or null")
    }
    createRegisteredTrack(promise) { buildCameraTrack(options ?: Arguments.createMap()) }
  }

  @ReactMethod
  
  fun createMicrophoneAudioTrack(optionsArg: Dynamic, promise: Promise) {
    val options = optionsArg.mapOrNull()
    if (options == null && !optionsArg.isAbsent()) {
      return rejectInvalidArg(promise, "createMicrophoneAudioTrack", "options", "an object or null")
    }
    createRegisteredTrack(promise) { buildMicrophoneTrack(options ?: Arguments.createMap()) }
  }

  @ReactMethod
  fun createRoom(configArg: Dynamic, promise: Promise) {
    val config = configArg.mapOrNull()
      ?: return rejectInvalidArg(promise, "createRoom", "config", "an object")
    // The Activity is read on the calling thread and reused later inside the coroutine, even if
    // another Activity is current by then.
    val activity = reactCtx.currentActivity
      ?: return rejectTyped(promise, invalidParameter("No current Activity"))
    val roomId = config.getString("roomId")
      ?: return rejectTyped(promise, invalidParameter("roomId is required"))
    // An empty roomId is rejected the same way as a missing one.
    if (roomId.isEmpty()) return rejectTyped(promise, invalidParameter("roomId is required"))
    val token = config.optString("token")
    if (token.isNullOrEmpty()) return rejectTyped(promise, invalidParameter("token is required"))
    bridgeScope.launch {
      try {
        // Build every track first; if any fails, dispose the survivors and
        // reject before calling into the SDK.
        val tracks = mutableMapOf<String, Any>()
        val cleanup = mutableListOf<Any>()
        try {
          initialCameraTrackId(config)?.let { id ->
            val t = CaptureSessionRegistry.require(id).nativeTrack
              ?: raise(CODE_TRACK_ALREADY_DISPOSED, "Camera track \"$id\" has been disposed")
            tracks["webcam"] = t; cleanup += t
          }
          initialMicTrackId(config)?.let { id ->
            val t = CaptureSessionRegistry.require(id).nativeTrack
              ?: raise(CODE_TRACK_ALREADY_DISPOSED, "Microphone track \"$id\" has been disposed")
            tracks["mic"] = t; cleanup += t
          }
          // The foreground capture service starts only for capture-track types. If no Activity is
          // current at this point, the step is skipped without error.
          if (tracks["webcam"] is CameraCaptureTrack) {
            reactCtx.currentActivity?.let {
              CaptureServiceLauncher.ensureRunning(it, CaptureServiceType.CAMERA)
            }
          }
          if (tracks["mic"] is MicrophoneCaptureTrack) {
            reactCtx.currentActivity?.let {
              CaptureServiceLauncher.ensureRunning(it, CaptureServiceType.MICROPHONE)
            }
          }
          // Wait until the SDK is configured before creating the meeting.
          SdkReadyBarrier(
            "VideoSDKRoomModule.createRoom sdk-configure",
            context = mapOf("roomId" to roomId),
          ).await()
          // maxRetryCount falls back to 0 when the key is absent or null.
          val maxRetryCount = if (config.hasKey("maxRetryCount") && !config.isNull("maxRetryCount"))
            config.getInt("maxRetryCount") else 0
          // True when the key is absent, or present, non-null and equal to 0; an explicit null
          // gives false. So absent → true, 0 → true, 2 → false, null → false.
          val defaultCameraIndex = !config.hasKey("defaultCameraIndex") ||
            !config.isNull("defaultCameraIndex") && config.getInt("defaultCameraIndex") == 0
          val room = VideoSDK.initMeeting(
            activity,
            config.optString("meetingId"),
            config.optString("participantId"),
            config.optString("name"),
            config.optBoolean("micEnabled", false),
            config.optBoolean("webcamEnabled", false),
            maxRetryCount,
            tracks["mic"] as? LocalAudioTrack,
            tracks["webcam"] as? LocalVideoTrack,
            token,
            if (config.hasKey("customTracks") && !config.isNull("customTracks")) {
              customTracksFromList(config.getArray("customTracks"))
            } else null,
            null,
            defaultCameraIndex,
            null,
          )
          // The room becomes reachable by roomId only after initMeeting returns. The promise
          // resolves with null, not with the room.
          RoomRegistry.register(roomId, room)
          promise.resolve(null)
        } finally {
          // Release the references taken above.
          for (t in cleanup) {
            // Only capture-track types are disposed; any other nativeTrack type is skipped.
            when (t) {
              is CameraCaptureTrack -> t.dispose()
              is MicrophoneCaptureTrack -> t.dispose()
            }
          }
        }
      } catch (e: Throwable) {
        rejectTyped(promise, e)
      }
    }
  }

  @ReactMethod
  
  fun createScreenShareVideoTrack(optionsArg: Dynamic, promise: Promise) {
    val options = optionsArg.mapOrNull()
    if (options == null && !optionsArg.isAbsent()) {
      return rejectInvalidArg(promise, "createScreenShareVideoTrack", "options", "an object or null")
    }
    val activity = reactCtx.currentActivity
    if (activity == null) {
      rejectTyped(promise, invalidParameter("No current Activity"))
      return
    }
    // Stash the request for the screen-capture flow started below.
    pendingScreenShare = PendingScreenShare(
      null,
      promise,
      options?.let { it.optString("encoderConfig") },
      options?.let { it.optBoolean("multiStream", false) } ?: false,
      options?.let { it.optBoolean("withAudio", false) } ?: false,
      true,
    )
    // On success this method settles nothing. The promise waits in pendingScreenShare for the
    // activity result.
    UiThreadUtil.runOnUiThread {
      try {
        val manager = activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        activity.startActivityForResult(manager.createScreenCaptureIntent(), SCREEN_CAPTURE_REQUEST_CODE)
      } catch (e: Throwable) {
        // The pending request is cleared before rejecting, so its promise is not settled a second
        // time.
        pendingScreenShare = null
        rejectTyped(promise, e)
      }
    }
  }

  // ───────────── Room lifecycle / state ─────────────

  @ReactMethod fun disableAdaptiveSubscriptions(roomIdArg: Dynamic, promise: Promise) {
    val roomId = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "disableAdaptiveSubscriptions", "roomId", "a string")
    withRoom(roomId, promise) { it.disableAdaptiveSubscriptions(); null }
  }
  @ReactMethod fun disableCam(roomIdArg: Dynamic, promise: Promise) {
    val roomId = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "disableCam", "roomId", "a string")
    withRoom(roomId, promise) { it.disableCam(); null }
  }

  /**
   * Resolves at once on the calling thread, with no room lookup.
   */
  @ReactMethod fun disableLogForwarding(promise: Promise) {
    VideoSDK.disableLogForwarding()
    promise.resolve(null)
  }

  @ReactMethod fun disableParticipantCam(roomIdArg: Dynamic, participantIdArg: Dynamic, promise: Promise) {
    val roomId = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "disableParticipantCam", "roomId", "a string")
    val participantId = participantIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "disableParticipantCam", "participantId", "a string")
    withParticipant(roomId, participantId, promise) { it.disableCam(); null }
  }

  @ReactMethod fun disableParticipantMic(roomIdArg: Dynamic, participantIdArg: Dynamic, promise: Promise) {
    val roomId = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "disableParticipantMic", "roomId", "a string")
    val participantId = participantIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "disableParticipantMic", "participantId", "a string")
    withParticipant(roomId, participantId, promise) { it.disableMic(); null }
  }

  @ReactMethod fun disableScreenShare(roomIdArg: Dynamic, promise: Promise) {
    val roomId = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "disableScreenShare", "roomId", "a string")
    withRoom(roomId, promise) { it.disableScreenShare(); null }
  }

  @ReactMethod fun e2eeEnabled(roomIdArg: Dynamic, promise: Promise) {
    val roomId = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "e2eeEnabled", "roomId", "a string")
    // This resolves synchronously without a coroutine. When roomOrReject returns null, this method
    // does not touch the promise again.
    val room = roomOrReject(roomId, promise) ?: return
    promise.resolve(room.e2eeEnabled)
  }

  @ReactMethod fun enableAdaptiveSubscriptions(roomIdArg: Dynamic, promise: Promise) {
    val roomId = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "enableAdaptiveSubscriptions", "roomId", "a string")
    withRoom(roomId, promise) { it.enableAdaptiveSubscriptions(); null }
  }

  @ReactMethod
  fun enableCam(roomIdArg: Dynamic, webcam: Dynamic, promise: Promise) {
    val roomId = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "enableCam", "roomId", "a string")
    val arg = mediaArgumentOf(webcam)
    withRoom(roomId, promise) { room ->
      val trackId = arg.trackId ?: run {
        val track = buildCameraTrack(arg.trackOptions ?: Arguments.createMap()) as CameraCaptureTrack
        try {
          // The service is started before enableCam. If no Activity is current, the raise still
          // lets finally dispose the track.
          CaptureServiceLauncher.ensureRunning(
            reactCtx.currentActivity ?: raise(CODE_INVALID_PARAMETER, "No current Activity"),
            CaptureServiceType.CAMERA,
          )
          room.enableCam(track)
        } finally {
          track.dispose()
        }
        return@withRoom null
      }
      val entry = CaptureSessionRegistry.require(trackId)
      val camera = entry.nativeTrack as? CameraCaptureTrack
        ?: raise(CODE_TRACK_ALREADY_DISPOSED, "Track \"$trackId\" is not a camera track")
      // The camera service must run before the room takes the registered track. A missing Activity
      // rejects before enableCam is called.
      CaptureServiceLauncher.ensureRunning(
        reactCtx.currentActivity ?: raise(CODE_INVALID_PARAMETER, "No current Activity"),
        CaptureServiceType.CAMERA,
      )
      room.enableCam(camera)
    }
  }
}
