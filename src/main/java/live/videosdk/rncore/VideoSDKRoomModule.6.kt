package live.videosdk.rncore

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Dynamic
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.module.annotations.ReactModule
import live.videosdk.rtc.android.VideoSDK
import org.json.JSONException
import unnamed.LogForwardingCallback
import unnamed.InvalidateTask

// This file shows part of the class VideoSDKRoomModule: its React methods for
// rooms, participants, devices, stats and streams, plus the nested MediaArgument.
// Members this part uses, declared in other parts:
//   fun ReadableMap.optBoolean(key: String, fallback: Boolean): Boolean
//   fun ReadableMap.optString(key: String): String?
//   fun jsonToMap(json: JSONObject): WritableMap
//   private fun deviceMap(label: String, deviceId: String, kind: String): WritableMap
//   fun invalidParameter(message: String): VideoSDKException
//   private fun Dynamic.isAbsent(): Boolean
//   private fun isAllKinds(raw: String?): Boolean
//   private fun mediaArgumentOf(device: Dynamic): MediaArgument
//   private fun rejectInvalidArg(promise: Promise, method: String, param: String, expected: String)
//   fun rejectTyped(promise: Promise, throwable: Throwable)
//   private fun resolveStats(roomId: String, participantId: String, promise: Promise, get: (Participant) -> Any?)
//   private fun resolveStatsMap(roomId: String, participantId: String, promise: Promise, get: (Participant) -> Any?)
//   fun roomOrReject(roomId: String, promise: Promise): Room?
//   private fun staleTrack(video: Boolean): VideoSDKException
//   fun streamKindOf(raw: String?): StreamKind?
//   private fun streamOf(participant: Participant, streamId: String, verb: String): RTCStream
//   private fun Dynamic.stringOrNull(): String?
//   private fun withParticipant(roomId: String, participantId: String, promise: Promise, action: suspend (Participant) -> Unit)
//   private fun withRoom(roomId: String, promise: Promise, action: suspend (Room) -> Unit)
//   class PendingScreenShare
@ReactModule(name = "VideoSDKRoom")
class VideoSDKRoomModule(internal val reactCtx: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactCtx) {

  /**
   * Holds at most one screen-share request that is waiting for the permission result. A later
   * enableScreenShare call replaces it, and the UI task and the permission callbacks act on
   * whichever request is current.
   */
  private var pendingScreenShare: PendingScreenShare? = null

  /**
   * Every field is optional. mediaArgumentOf fills only those present in the JS argument.
   */
  class MediaArgument(
    val trackId: String? = null,
    val trackOptions: ReadableMap? = null,
    val deviceId: String? = null
  )

  override fun getName(): String = "VideoSDKRoom"

  /**
   * Any failure to read the build id resolves "unknown", so this promise never rejects.
   */
  @ReactMethod fun getBuildId(promise: Promise) = runCatching { VideoSDK.getBuildId() }.let {
    promise.resolve(it.getOrNull() ?: "unknown")
  }

  @ReactMethod
  @Throws(JSONException::class)
  fun getAppliedVideoConfig(roomIdArg: Dynamic, promise: Promise) {
    // Invalid arguments are rejected before any room lookup. roomOrReject rejects on its own when
    // the id matches no room, so this method only returns in that case.
    val id = roomIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "getAppliedVideoConfig", "roomId", "a string")
    val room = roomOrReject(id, promise) ?: return
    // A room without an applied video config resolves null rather than rejecting.
    promise.resolve(room.appliedVideoConfig?.let { jsonToMap(it) })
  }

  @ReactMethod
  fun getAppliedVideoEffectsConfig(promise: Promise) {
    try {
      promise.resolve(jsonToMap(VideoSDK.getAppliedVideoEffectsConfig()))
    } catch (throwable: Throwable) {
      rejectTyped(promise, throwable)
    }
  }

  // --- Devices -------------------------------------------------------------
  @ReactMethod fun getCameras(promise: Promise) {
    try {
      promise.resolve(Arguments.createArray().also { result ->
        VideoSDK.getCameras().forEach { info ->
          result.pushMap(deviceMap(info.label, info.deviceId, "videoinput").apply {
            // This is null when the camera reports no facing mode.
            putString("facingMode", info.facingMode?.name)
          })
        }
      })
    } catch (throwable: Throwable) {
      rejectTyped(promise, throwable)
    }
  }

  @ReactMethod fun getMics(promise: Promise) {
    try {
      promise.resolve(Arguments.createArray().also { result ->
        VideoSDK.getMics().forEach { info ->
          result.pushMap(deviceMap(info.label, info.deviceId, "audioinput"))
        }
      })
    } catch (throwable: Throwable) {
      rejectTyped(promise, throwable)
    }
  }

  /**
   * The device is read and the promise is resolved inside the UI-thread task. This method returns
   * before the promise settles.
   */
  @ReactMethod
  fun getSelectedVideoDevice(promise: Promise) =
    UiThreadUtil.runOnUiThread { promise.resolve(VideoSDK.getSelectedVideoDevice()?.deviceId) }

  @ReactMethod
  fun getSelectedAudioDevice(promise: Promise) =
    UiThreadUtil.runOnUiThread { promise.resolve(VideoSDK.getSelectedAudioDevice()?.deviceId) }

  @ReactMethod
  fun enableLogForwarding(promise: Promise) {
    promise.resolve(VideoSDK.enableLogForwarding(LogForwardingCallback(this)))
  }

  /**
   * InvalidateTask is posted to the UI thread, and super.invalidate() runs without waiting for it.
   */
  override fun invalidate() {
    UiThreadUtil.runOnUiThread(InvalidateTask(this))
    super.invalidate()
  }

  // --- Room + participant commands ----------------------------------------
  @ReactMethod fun join(roomIdArg: Dynamic, promise: Promise) {
    val id = roomIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "join", "roomId", "a string")
    withRoom(id, promise) { it.join() }
  }

  @ReactMethod fun leave(roomIdArg: Dynamic, promise: Promise) {
    val id = roomIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "leave", "roomId", "a string")
    withRoom(id, promise) { it.leave() }
  }

  @ReactMethod fun end(roomIdArg: Dynamic, promise: Promise) {
    val id = roomIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "end", "roomId", "a string")
    withRoom(id, promise) { it.end() }
  }

  @ReactMethod fun muteMic(roomIdArg: Dynamic, promise: Promise) {
    val id = roomIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "muteMic", "roomId", "a string")
    withRoom(id, promise) { it.muteMic() }
  }

  @ReactMethod
  fun enableParticipantCam(roomIdArg: Dynamic, participantIdArg: Dynamic, promise: Promise) {
    val roomId = roomIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "enableParticipantCam", "roomId", "a string")
    val participantId = participantIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "enableParticipantCam", "participantId", "a string")
    withParticipant(roomId, participantId, promise) { it.enableCam() }
  }

  @ReactMethod
  fun enableParticipantMic(roomIdArg: Dynamic, participantIdArg: Dynamic, promise: Promise) {
    val roomId = roomIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "enableParticipantMic", "roomId", "a string")
    val participantId = participantIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "enableParticipantMic", "participantId", "a string")
    withParticipant(roomId, participantId, promise) { it.enableMic() }
  }

  @ReactMethod fun enableScreenShare(roomIdArg: Dynamic, screenShare: Dynamic, promise: Promise) {
    val id = roomIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "enableScreenShare", "roomId", "a string")
    val argument = mediaArgumentOf(screenShare)

    // A trackId takes precedence over everything else. It shares that custom track directly,
    // ignores trackOptions and skips the permission flow. An id the registry no longer knows
    // rejects with staleTrack.
    argument.trackId?.let { id2 ->
      val track = BridgeRegistry.customTrack(id2)
        ?: return rejectTyped(promise, staleTrack(video = true))
      // This return leaves enableScreenShare itself, not just the let block.
      return withRoom(id, promise) { it.enableScreenShare(track) }
    }

    // If trackOptions is missing or lacks a key, multiStream defaults to false and withAudio
    // defaults to true. encoderConfig stays null.
    val encoderConfig = argument.trackOptions?.optString("encoderConfig")
    val multiStream = argument.trackOptions?.optBoolean("multiStream", false) ?: false
    val withAudio = argument.trackOptions?.optBoolean("withAudio", true) ?: true

    // A current Activity is required to start the projection permission request.
    val activity = reactCtx.currentActivity
    if (activity == null) {
      rejectTyped(promise, invalidParameter("No current Activity"))
      return
    }

    // This is set before the UI task is posted so the task and the permission callbacks can find
    // it. It is set only after the Activity check, so a request rejected for having no Activity
    // leaves no pending state.
    pendingScreenShare =
      PendingScreenShare(id, promise, encoderConfig, multiStream, withAudio, false)

    UiThreadUtil.runOnUiThread {
      // This reads the field rather than the values captured above. If the field was cleared
      // before this task ran, no permission request is started.
      val pending = pendingScreenShare ?: return@runOnUiThread
      try {
        MediaProjectionSession.permissionRequester().start(
          activity,
          mediaProjectionConfig(pending),
          MediaProjectionEvents(
            onGranted = { handleProjectionGranted() },
            onCancelled = { handleProjectionCancelled() }
          )
        )
      } catch (throwable: Throwable) {
        // Initiation failed: clear the pending state so a stale
        // PendingScreenShare can't misroute the next permission result.
        pendingScreenShare = null
        rejectTyped(promise, throwable)
      }
    }
  }

  // --- streams ---------------------------------------------------------------
  @ReactMethod fun pauseAllStreams(roomIdArg: Dynamic, kindArg: Dynamic, promise: Promise) {
    val id = roomIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "pauseAllStreams", "roomId", "a string")
    // An absent or null kind is accepted. A value that is present but not a string is rejected
    // before its content is checked.
    if (!kindArg.isAbsent() && kindArg.stringOrNull() == null) {
      rejectInvalidArg(promise, "pauseAllStreams", "kind", "a string or null")
      return
    }
    val value = kindArg.stringOrNull()
    // A kind string must either pass isAllKinds or map to a StreamKind. Only values that pass
    // isAllKinds can reach pauseAllStreams with a null StreamKind.
    if (!isAllKinds(value) && streamKindOf(value) == null) {
      rejectInvalidArg(
        promise, "pauseAllStreams", "kind", "one of audio, video, share, all, or null"
      )
      return
    }
    withRoom(id, promise) { it.pauseAllStreams(streamKindOf(value)) }
  }

  @ReactMethod
  fun pauseStream(
    roomIdArg: Dynamic,
    participantIdArg: Dynamic,
    streamIdArg: Dynamic,
    promise: Promise
  ) {
    val roomId = roomIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "pauseStream", "roomId", "a string")
    val participantId = participantIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "pauseStream", "participantId", "a string")
    val streamId = streamIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "pauseStream", "streamId", "a string")
    withParticipant(roomId, participantId, promise) {
      // A streamId that this participant does not have fails in streamOf. That failure happens
      // inside withParticipant, which settles the promise.
      streamOf(it, streamId, "paused").pause()
    }
  }

  // --- stats ---------------------------------------------------------------
  @ReactMethod
  fun getVideoStats(roomIdArg: Dynamic, participantIdArg: Dynamic, promise: Promise) {
    val roomId = roomIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "getVideoStats", "roomId", "a string")
    val participantId = participantIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "getVideoStats", "participantId", "a string")
    resolveStats(roomId, participantId, promise) {
      // Each stats getter returns a list converted by toBridgeMaps. Transport stats below are a
      // single map and go through resolveStatsMap instead.
      it.getVideoStats().toBridgeMaps()
    }
  }

  @ReactMethod
  fun getAudioStats(roomIdArg: Dynamic, participantIdArg: Dynamic, promise: Promise) {
    val roomId = roomIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "getAudioStats", "roomId", "a string")
    val participantId = participantIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "getAudioStats", "participantId", "a string")
    resolveStats(roomId, participantId, promise) {
      it.getAudioStats().toBridgeMaps()
    }
  }

  @ReactMethod
  fun getShareStats(roomIdArg: Dynamic, participantIdArg: Dynamic, promise: Promise) {
    val roomId = roomIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "getShareStats", "roomId", "a string")
    val participantId = participantIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "getShareStats", "participantId", "a string")
    resolveStats(roomId, participantId, promise) {
      it.getShareStats().toBridgeMaps()
    }
  }

  @ReactMethod
  fun getShareAudioStats(roomIdArg: Dynamic, participantIdArg: Dynamic, promise: Promise) {
    val roomId = roomIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "getShareAudioStats", "roomId", "a string")
    val participantId = participantIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "getShareAudioStats", "participantId", "a string")
    resolveStats(roomId, participantId, promise) {
      it.getShareAudioStats().toBridgeMaps()
    }
  }

  @ReactMethod
  fun getTransportStats(roomIdArg: Dynamic, participantIdArg: Dynamic, promise: Promise) {
    val roomId = roomIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "getTransportStats", "roomId", "a string")
    val participantId = participantIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "getTransportStats", "participantId", "a string")
    resolveStatsMap(roomId, participantId, promise) {
      it.getTransportStats().toBridgeMap()
    }
  }

  // --- files ---------------------------------------------------------------
  @ReactMethod
  fun fetchBase64File(roomIdArg: Dynamic, urlArg: Dynamic, tokenArg: Dynamic, promise: Promise) {
    val id = roomIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "fetchBase64File", "roomId", "a string")
    val mediaUrl = urlArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "fetchBase64File", "url", "a string")
    val authToken = tokenArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "fetchBase64File", "token", "a string")
    // The url and token are passed to the room unchanged. Both must be strings, and an empty
    // string is not rejected here.
    withRoom(id, promise) { it.fetchBase64File(mediaUrl, authToken) }
  }
}
