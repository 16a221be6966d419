/*
 * Bridges JavaScript calls from React Native to the VideoSDK Android room, custom track, pub-sub,
 * realtime store and pre-call APIs, and sends SDK events back to JS as prefixed device events.
 * Most @ReactMethod entry points type-check their Dynamic arguments first. Room methods then look
 * the room up in BridgeRegistry and run the SDK call in a coroutine on the main-thread
 * bridgeScope, on the UI thread or on the stats pool, and rejectTyped turns any throw into a
 * promise rejection. The module holds shared state: roomHandles makes release ignore stale
 * handles, the request maps keep consent callbacks until a respond call removes them,
 * pubSubListeners and storeListeners keep one listener per room and topic or key, and
 * pendingScreenShare carries one screen-capture request from the permission prompt to
 * onActivityResult. Custom tracks are created off the main thread and registered under a generated
 * id, and JS refers to them by that id afterwards.
 */
package live.videosdk.rncore

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Dynamic
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.UnexpectedNativeTypeException
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.lang.ref.WeakReference
import java.time.Instant
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import live.videosdk.rtc.android.CaptureFlash
import live.videosdk.rtc.android.CustomCameraTrackConfig
import live.videosdk.rtc.android.CustomMicrophoneTrackConfig
import live.videosdk.rtc.android.CustomStreamTrack
import live.videosdk.rtc.android.EncodingLayer
import live.videosdk.rtc.android.MaxResolution
import live.videosdk.rtc.android.MediaType
import live.videosdk.rtc.android.Participant
import live.videosdk.rtc.android.PinType
import live.videosdk.rtc.android.RTCStream
import live.videosdk.rtc.android.Room
import live.videosdk.rtc.android.ScreenFlash
import live.videosdk.rtc.android.StreamKind
import live.videosdk.rtc.android.VideoCodec
import live.videosdk.rtc.android.VideoQuality
import live.videosdk.rtc.android.VideoSDK
import live.videosdk.rtc.android.agent.AgentParticipant
import live.videosdk.rtc.android.lib.BitrateMode
import live.videosdk.rtc.android.lib.EntryDecision
import live.videosdk.rtc.android.lib.LeaveReason
import live.videosdk.rtc.android.lib.Mode
import live.videosdk.rtc.android.lib.NoiseConfig
import live.videosdk.rtc.android.lib.PubSubMessage
import live.videosdk.rtc.android.lib.VideoSDKError
import live.videosdk.rtc.android.lib.VideoSDKException
import live.videosdk.rtc.android.lib.e2ee.BaseKeyProvider
import live.videosdk.rtc.android.lib.tracing.LogLevel
import live.videosdk.rtc.android.lib.transcription.PostTranscriptionConfig
import live.videosdk.rtc.android.lib.transcription.SummaryConfig
import live.videosdk.rtc.android.listeners.AudioDeviceChangeEvent
import live.videosdk.rtc.android.listeners.MicRequestListener
import live.videosdk.rtc.android.listeners.PubSubMessageListener
import live.videosdk.rtc.android.listeners.RealtimeStoreListener
import live.videosdk.rtc.android.listeners.RoomEventListener
import live.videosdk.rtc.android.listeners.WebcamRequestListener
import live.videosdk.rtc.android.mediaDevice.CameraDeviceInfo
import live.videosdk.rtc.android.mediaDevice.FacingMode
import live.videosdk.rtc.android.mediaDevice.MicrophoneDeviceInfo
import live.videosdk.rtc.android.model.ConfigLayout
import live.videosdk.rtc.android.model.ConfigLayoutGrid
import live.videosdk.rtc.android.model.ConfigLayoutPriority
import live.videosdk.rtc.android.model.ConfigMode
import live.videosdk.rtc.android.model.ConfigOrientation
import live.videosdk.rtc.android.model.ConfigQuality
import live.videosdk.rtc.android.model.ConfigTheme
import live.videosdk.rtc.android.model.HLSConfig
import live.videosdk.rtc.android.model.LivestreamConfig
import live.videosdk.rtc.android.model.LivestreamRecordingConfig
import live.videosdk.rtc.android.model.RecordingConfig
import live.videosdk.rtc.android.model.VideoEffectsConfig
import live.videosdk.rtc.android.precall.PreCallAudioConfig
import live.videosdk.rtc.android.precall.PreCallTestException
import live.videosdk.rtc.android.precall.PreCallTestOptions
import live.videosdk.rtc.android.precall.PreCallTestResult
import live.videosdk.rtc.android.precall.PreCallVideoConfig
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import unnamed.DispatchRunnable
import unnamed.Formatter
import unnamed.InvalidateTask
import unnamed.LogForwardingCallback
import unnamed.RoomStoreListener
import unnamed.RoomTask

/**
 * React Native bridge for VideoSDK Android.
 *
 * This module is exposed to JS as "VideoSDKRoom". Each method checks its Dynamic arguments,
 * rejects the promise on the first bad one, and only then touches the room or SDK. A mismatch
 * rejects the promise naming the method, the argument and the expected type.
 */
@ReactModule(name = VideoSDKRoomModule.NAME)
class VideoSDKRoomModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * Constants used by the module, and by the static applyEntryDecision that DispatchRunnable
   * calls.
   */
  companion object {
    /**
     * getName returns this same constant, so the annotation and the runtime module name cannot
     * drift apart.
     */
    const val NAME = "VideoSDKRoom"
    /**
     * Log tag shared by every Log.d, Log.w and Log.e call in the module.
     */
    private const val TAG = "VideoSDKRN"
    /**
     * emit puts this prefix in front of every event name, so "roomJoined" reaches JS as
     * "VideoSDKRoom_roomJoined" and JS listeners must subscribe under the prefixed name.
     */
    private const val EVENT_PREFIX = "VideoSDKRoom_"
    /**
     * Request code passed to startActivityForResult with the screen-capture intent.
     * screenShareResultListener ignores any activity result that carries a different code.
     */
    private const val SCREEN_SHARE_REQUEST = 21316

    /**
     * Upper bound in milliseconds on retireRoom's wait for the previous room's leave. After 5000
     * ms withTimeout cancels the wait and throws TimeoutCancellationException to the caller.
     */
    private const val RETIRE_LEAVE_TIMEOUT_MS = 5000L

    // Option keys that describe a locally created track: the presence of any one marks a map as
    // track options.
    private val TRACK_OPTION_KEYS = setOf(
      "cameraId", "microphoneId", "encoderConfig", "facingMode", "multiStream",
      "withAudio", "bitrateMode", "maxLayer", "codec", "noiseConfig")

    /**
     * Rejection code for throwables that are not VideoSDKException. rejectTyped adds the class
     * name and the message, e.g. "IllegalStateException: no message" when the message is null.
     */
    private const val BRIDGE_UNEXPECTED = "ERROR_BRIDGE_UNEXPECTED"

    // Body of respondEntry: runs allow on ALLOWED, deny otherwise.
    @JvmStatic
    fun applyEntryDecision(decision: EntryDecision, actions: Pair<() -> Unit, () -> Unit>, promise: Promise) {
      (if (decision == EntryDecision.ALLOWED) actions.first else actions.second).invoke()
      // The promise resolves only after the chosen callback returns. A throw from the callback
      // leaves this function before resolve runs.
      promise.resolve(null)
    }
  }

  /**
   * Event emission, Activity lookup and listener registration all use this context, the one the
   * module was constructed with.
   */
  internal val reactCtx: ReactApplicationContext = reactContext
  /**
   * A cached pool adds threads as needed, so slow stats calls do not queue behind each other.
   */
  private val statsExecutor: ExecutorService = Executors.newCachedThreadPool()
  // Latest handle per room id; a release carrying a stale handle is ignored.
  internal val roomHandles = mutableMapOf<String, String>()

  // Pending remote requests, kept until they are accepted or rejected: keyed by the requesting
  // participant id (relay requests by the relay room id).
  internal val relayRequests = ConcurrentHashMap<String, Pair<() -> Unit, () -> Unit>>()
  /**
   * One listener per requesting participant id. respondMicRequest removes the entry before it
   * accepts or rejects, so a second response for the same id rejects with "No pending mic
   * request".
   */
  internal val micRequests = ConcurrentHashMap<String, MicRequestListener>()
  /**
   * Same lifecycle as micRequests: one entry per participant id, removed by respondWebcamRequest
   * before the listener is invoked.
   */
  internal val webcamRequests = ConcurrentHashMap<String, WebcamRequestListener>()
  /**
   * Holds (allow, deny) callback pairs keyed by participant id. respondEntry removes the pair and
   * hands it to applyEntryDecision on the UI thread.
   */
  internal val entryRequests = ConcurrentHashMap<String, Pair<() -> Unit, () -> Unit>>()

  // Reports the selected audio device and the available ones to JS.
  internal val audioDeviceListener = object : AudioDeviceChangeEvent {
    // The selected device and every list entry are tagged "audioinput", the same kind that getMics
    // reports.
    override fun onAudioDeviceChanged(selectedDevice: MicrophoneDeviceInfo?, devices: List<MicrophoneDeviceInfo?>) {
      val map = Arguments.createMap()
      if (selectedDevice != null) {
        map.putMap("selectedDevice", deviceMap(selectedDevice.label, selectedDevice.deviceId, "audioinput"))
      } else {
        // When no device is selected an explicit null is sent, so JS always finds the
        // selectedDevice key.
        map.putNull("selectedDevice")
      }
      val array = Arguments.createArray()
      // Null entries of the device list are left out.
      for (device in devices.filterNotNull()) {
        array.pushMap(deviceMap(device.label, device.deviceId, "audioinput"))
      }
      // An empty list, or one holding only nulls, still sends an empty devices array.
      map.putArray("devices", array)
      // This payload carries no roomId, unlike the room-scoped events that start from base.
      emit("audioDeviceChanged", map)
    }
  }

  /**
   * Text that follows "must be" in the rejections of setQuality, setScreenShareQuality and
   * setWebcamQuality, e.g. "setQuality: `quality` must be one of low, med, high, or s0t0-s2t2.".
   */
  private val QUALITY_NAMES = "one of low, med, high, or s0t0-s2t2"

  /**
   * SupervisorJob keeps one failed launch from cancelling the scope and the other jobs in it, and
   * Dispatchers.Main runs every launched block on the main thread.
   */
  private val bridgeScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
  // Realtime store listeners by (roomId, observed key); storeStopObserving removes exactly this
  // registration, and a room's release drops only that room's entries.
  private val storeListeners = ConcurrentHashMap<Pair<String, String>, RealtimeStoreListener>()

  /**
   * Registered in init and removed in invalidate. It settles the promise that
   * createScreenShareVideoTrack or enableScreenShare left in pendingScreenShare.
   */
  private val screenShareResultListener = object : BaseActivityEventListener() {
    override fun onActivityResult(
      activity: Activity,
      requestCode: Int,
      resultCode: Int,
      data: Intent?,
    ) {
      // Results with any other request code belong to other activity launches and are left to
      // their own listeners.
      if (requestCode != SCREEN_SHARE_REQUEST) return
      // With no stashed request there is nothing to settle, so a stray result with this code is
      // dropped.
      val pending = pendingScreenShare ?: return
      // Cleared before anything else, so only this result settles the stashed promise and a
      // repeated result finds nothing.
      pendingScreenShare = null
      val promise = pending.promise
      // A non-OK result code, as when the user dismisses the system prompt, or a missing intent
      // counts as a refusal and rejects with the permission-denied SDK code.
      if (resultCode != Activity.RESULT_OK || data == null) {
        val error = VideoSDKError.ERROR_GET_DISPLAY_MEDIA_PERMISSION_DENIED
        rejectTyped(
          promise,
          VideoSDKException(error.code, error.name, "Screen capture permission was denied."),
        )
        return
      }
      // screenShareResult gets the stashed options, the permission intent and the promise. It runs
      // on the main-thread scope, and any throw from it becomes a rejection through rejectTyped.
      bridgeScope.launch {
        try {
          screenShareResult(pending, data, promise)
        } catch (e: Throwable) {
          rejectTyped(promise, e)
        }
      }
    }
  }

  /**
   * Registration happens at construction, before any screen-share method can run, so the
   * permission result always has a listener to reach.
   */
  init {
    reactCtx.addActivityEventListener(screenShareResultListener)
  }

  // Live pub-sub listeners, keyed by (roomId, topic); a repeated subscribe to the same topic in
  // the same room is a no-op.
  internal val pubSubListeners = ConcurrentHashMap<Pair<String, String>, PubSubMessageListener>()

  /**
   * Holds at most one request. Each createScreenShareVideoTrack or enableScreenShare call
   * overwrites it, and either the activity result or a failed launch clears it.
   */
  private var pendingScreenShare: PendingScreenShare? = null
  // Activity held weakly while screen flash is enabled.
  private var screenFlashActivity: WeakReference<Activity>? = null

  /**
   * An absent value and a wrongly typed value both give null. Callers pair this with isAbsent to
   * tell "left out" apart from "wrong type".
   */
  private fun Dynamic?.arrayOrNull(): ReadableArray? {
    if (this == null || isAbsent()) return null
    return if (type == ReadableType.Array) asArray() else null
  }

  // Relays the participant's stream, media and agent events to JS.
  internal fun attachParticipant(roomId: String, participant: Participant) {
    // Each call adds one new listener object bound to this module and to roomId, so its events
    // carry that room id.
    participant.addEventListener(AttachParticipantListener(this, roomId, participant))
  }

  // Event payload carrying the room id.
  internal fun base(roomId: String): WritableMap {
    // Every room-scoped event starts from this map, so JS can route each event to the room it came
    // from.
    val map = Arguments.createMap()
    map.putString("roomId", roomId)
    return map
  }

  /**
   * Only a real JS boolean passes. 1, "true" and null all give null, which makes send and the
   * respond methods reject the argument.
   */
  private fun Dynamic?.booleanOrNull(): Boolean? {
    if (this == null || isAbsent()) return null
    return if (type == ReadableType.Boolean) asBoolean() else null
  }

  /**
   * Reads the optional keys of a track-options map. multiStream defaults to true, and a
   * bitrateMode or codec name that matches no enum entry after uppercasing becomes null instead of
   * failing.
   */
  internal suspend fun buildCameraTrack(options: ReadableMap) = run {
    // An unknown camera id is still passed through as its own device.
    val camera = options.optString("cameraId")?.let { id ->
      VideoSDK.getCameras().firstOrNull { it.deviceId == id } ?: CameraDeviceInfo(id, id, null)
    }
    // Positional arguments, in order: encoder config, facing mode, multiStream, device id, max
    // layer, bitrate mode, codec. encodingLayerOf turns any maxLayer other than 2 or 3 into null.
    VideoSDK.createCameraVideoTrack(
      cameraTrackConfigOf(options.optString("encoderConfig")),
      facingModeOf(options.optString("facingMode")),
      options.optBoolean("multiStream", true),
      camera?.deviceId,
      encodingLayerOf(options.optInt("maxLayer")),
      options.optString("bitrateMode")
        ?.let { runCatching { BitrateMode.valueOf(it.uppercase(Locale.ROOT)) }.getOrNull() },
      options.optString("codec")
        ?.let { runCatching { VideoCodec.valueOf(it.uppercase(Locale.ROOT)) }.getOrNull() },
    )
  }

  // Collects handed-over tracks; creates a camera track when only camera options were given.
  internal suspend fun buildCustomTracks(
    activity: Activity,
    config: ReadableMap,
    multiStream: Boolean,
    roomId: String,
  ): Map<String, CustomStreamTrack>? {
    // Keys are "video" and "mic". The caller gets null rather than an empty map when nothing was
    // handed over or created.
    val tracks = LinkedHashMap<String, CustomStreamTrack>()
    // handedOverTrack gives null when no trackId was given, and also, after an error event, when
    // the id is no longer registered. Room creation then goes on without that track.
    handedOverTrack(roomId, config.typedMap("customCameraTrack"), true)?.let { tracks["video"] = it }
    handedOverTrack(roomId, config.typedMap("customMicrophoneTrack"), false)?.let { tracks["mic"] = it }
    Log.d(
      TAG,
      "createRoom custom tracks: camera=" + tracks["video"]?.encoderConfig + " mic=" + tracks["mic"]?.encoderConfig,
    )
    // These three keys decide whether a camera track is created here when none was handed over.
    val codecName = config.optString("videoCodec")
    val encoderConfig = config.optString("encoderConfig")
    val maxLayer = config.optInt("maxLayer")
    // && binds tighter than ||, so the early return happens when a handed-over video track exists,
    // or when videoCodec, encoderConfig and maxLayer are all unset. Example:
    // {customMicrophoneTrack:{trackId:"t1"}} alone returns {mic}, while {maxLayer:2} with no
    // handed-over camera goes on to create one.
    if (tracks.containsKey("video") || codecName == null && encoderConfig == null && maxLayer == null) {
      return if (tracks.isEmpty()) null else tracks
    }
    // An unknown codec name becomes null, which leaves the codec choice to the SDK call.
    val codec = codecName?.let { runCatching { VideoCodec.valueOf(it.uppercase(Locale.ROOT)) }.getOrNull() }
    val track = VideoSDK.createCameraVideoTrack(
      cameraTrackConfigOf(encoderConfig),
      facingModeOf(config.optString("facingMode")),
      multiStream,
      maxLayer = encodingLayerOf(maxLayer),
      codec = codec,
    )
    Log.d(TAG, "custom camera track codec=$codec encoder=$encoderConfig multiStream=$multiStream")
    // A null track surfaces as the custom-track-config error, which propagates out of this suspend
    // function to its caller.
    tracks["video"] = track ?: throw trackNotCreated("camera")
    // At this point the map holds the created "video" entry, so the non-null branch is taken.
    return if (tracks.isEmpty()) null else tracks
  }

  /**
   * The microphone id is passed as given. An encoderConfig that names no
   * CustomMicrophoneTrackConfig entry becomes null, and so does an absent noiseConfig.
   */
  internal suspend fun buildMicrophoneTrack(options: ReadableMap) =
    VideoSDK.createMicrophoneAudioTrack(
      micTrackConfigOf(options.optString("encoderConfig")),
      options.optString("microphoneId"),
      noiseConfigOf(options.optMap("noiseConfig")),
    )

  /**
   * Matches entry names ignoring case. A null or unmatched name gives null.
   */
  private fun cameraTrackConfigOf(raw: String?): CustomCameraTrackConfig? =
    raw?.let { name -> CustomCameraTrackConfig.entries.firstOrNull { it.name.equals(name, ignoreCase = true) } }

  /**
   * Drops every pending request callback and [roomId]'s listener references, while roomHandles is
   * kept. Other rooms' listeners stay, so their unsubscribe and stopObserving still find them.
   */
  private fun clearRoomRequests(roomId: String) {
    // Filtering on the pair's first element removes only this room's listener references. A later
    // unsubscribe or stopObserving for this room then finds nothing and resolves.
    pubSubListeners.keys.removeAll { it.first == roomId }
    storeListeners.keys.removeAll { it.first == roomId }
    // The four request maps carry no room id, so they are emptied whole. Any later respond call,
    // for any room, then rejects with a "No pending ... request" error.
    relayRequests.clear()
    micRequests.clear()
    webcamRequests.clear()
    entryRequests.clear()
  }

  /**
   * Reads the nested "layout" object. type and priority match enum names ignoring case, and
   * gridSize is set only when that key exists, e.g. {"layout":{"gridSize":4}} gives
   * ConfigLayout(null, null, 4).
   */
  private fun configLayoutOf(json: JSONObject?): ConfigLayout? {
    val layout = json?.optJSONObject("layout") ?: return null
    return ConfigLayout(
      layout.optStringOrNull("type")
        ?.let { name -> ConfigLayoutGrid.entries.firstOrNull { it.name.equals(name, ignoreCase = true) } },
      layout.optStringOrNull("priority")
        ?.let { name -> ConfigLayoutPriority.entries.firstOrNull { it.name.equals(name, ignoreCase = true) } },
      if (layout.has("gridSize")) layout.optInt("gridSize") else null,
    )
  }

  private fun configModeOf(json: JSONObject?): ConfigMode? {
    // optStringOrNull maps both a missing key and an empty string to null, so either one ends the
    // conversion early.
    val modeName = json?.optStringOrNull("mode") ?: return null
    // Only "video-and-audio" and "audio" are recognized, in any case. Any other value gives null
    // rather than an error.
    return when (modeName.lowercase()) {
      "video-and-audio" -> ConfigMode.VIDEO_AND_AUDIO
      "audio" -> ConfigMode.AUDIO
      else -> null
    }
  }

  private fun configOrientationOf(json: JSONObject?): ConfigOrientation? {
    val orientation =
      json?.optStringOrNull("orientation") ?: return null
    // Case-insensitive. Anything other than portrait or landscape gives null.
    return when (orientation.lowercase()) {
      "portrait" -> ConfigOrientation.PORTRAIT
      "landscape" -> ConfigOrientation.LANDSCAPE
      else -> null
    }
  }

  private fun configQualityOf(json: JSONObject?): ConfigQuality? {
    val quality =
      json?.optStringOrNull("quality") ?: return null
    // "med" and "medium" both map to MED. The match ignores case, so "HIGH" also gives HIGH.
    return when (quality.lowercase()) {
      "low" -> ConfigQuality.LOW
      "med", "medium" -> ConfigQuality.MED
      "high" -> ConfigQuality.HIGH
      else -> null
    }
  }


  private fun configThemeOf(json: JSONObject?): ConfigTheme? {
    val name = json?.optStringOrNull("theme") ?: return null
    // Unlike the other config readers, this comparison is case-sensitive, so the JS string must
    // equal an entry name exactly.
    return ConfigTheme.entries.firstOrNull { it.name == name }
  }

  /**
   * getCameras, getMics and the audio device event all use this, so every device map has the same
   * label, deviceId and kind keys.
   */
  private fun deviceMap(label: String?, deviceId: String?, kind: String?): WritableMap =
    Arguments.createMap().apply {
      putString("label", label)
      putString("deviceId", deviceId)
      putString("kind", kind)
    }

  /**
   * All JS events pass through here, and the name sent is EVENT_PREFIX followed by event.
   */
  internal fun emit(event: String, params: WritableMap) {
    reactCtx
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(EVENT_PREFIX + event, params)
  }

  internal fun emitParticipantJoined(roomId: String, participant: Participant) {
    // Sends the full participantMap under "participant", whereas the event from
    // RoomListener.onParticipantJoined carries only participantId.
    val p = base(roomId)
    p.putMap("participant", participantMap(participant))
    emit("participantJoined", p)
  }

  internal fun emitStream(event: String, roomId: String, participant: Participant, stream: RTCStream) {
    // The kind is sent in its wire form, e.g. MediaType.SHARE_AUDIO as "shareAudio".
    Log.d(TAG, "$event participant=${participant.id} stream=${stream.id} kind=${stream.kind.wire()}")
    val p = base(roomId)
    p.putString("participantId", participant.id)
    p.putMap("stream", Arguments.createMap().apply {
      putString("id", stream.id)
      putString("kind", stream.kind.wire())
    })
    emit(event, p)
  }

  // Forwards one SDK log line to JS as a "logMessage" event.
  internal fun forwardLog(level: String, message: String) {
    val map = Arguments.createMap()
    map.putString("level", level)
    map.putString("message", message)
    emit("logMessage", map)
  }

  /**
   * Accepts "allow"/"allowed" and "deny"/"denied" in any case. Anything else, null included, gives
   * null, and respondEntry then rejects.
   */
  private fun entryDecisionOf(raw: String?): EntryDecision? = when (raw?.lowercase()) {
    "allow", "allowed" -> EntryDecision.ALLOWED
    "deny", "denied" -> EntryDecision.DENIED
    else -> null
  }

  /**
   * Case-insensitive, so "Front" and "FRONT" both select FacingMode.front. Other strings give
   * null.
   */
  internal fun facingModeOf(raw: String?): FacingMode? = when (raw?.lowercase()) {
    "front" -> FacingMode.front
    "back" -> FacingMode.back
    else -> null
  }

  /**
   * Checks types first, then builds the config with defaults: pipeline LEGACY, framing off with
   * maxZoom 2.0, lighting off with strength 1.0, style preset OFF with strength 1.0 and 5 levels,
   * filter lut OFF with strength 1.0, and an empty extra map.
   */
  private fun effectsConfig(config: ReadableMap): VideoEffectsConfig {
    // Validate type and presence of the effects config tree before
    // interpreting values, rejecting a wrong-typed or missing field
    // with an error that names its dotted path, so that a wrong-typed
    // field from the JS side never crashes the native bridge mid-conversion.
    config.requireEffectsField("pipeline", ReadableType.String, "pipeline")
    // Each top-level section, when present and non-null, must be a map before its fields are
    // checked.
    for (section in listOf("framing", "lighting", "style", "filter", "extra")) {
      config.requireEffectsField(section, ReadableType.Map, section)
    }
    // optMap gives null for an absent or null section, so the nested checks below skip it.
    val framingMap = config.optMap("framing")
    val lightingMap = config.optMap("lighting")
    val styleMap = config.optMap("style")
    val filterMap = config.optMap("filter")
    // A nested failure names its dotted path, e.g. the string "2" at framing.maxZoom throws
    // "setVideoEffects: `framing.maxZoom` must be a number.".
    framingMap?.let { it.requireEffectsField("enabled", ReadableType.Boolean, "framing.enabled") }
    framingMap?.let { it.requireEffectsField("maxZoom", ReadableType.Number, "framing.maxZoom") }
    lightingMap?.let { it.requireEffectsField("enabled", ReadableType.Boolean, "lighting.enabled") }
    lightingMap?.let { it.requireEffectsField("strength", ReadableType.Number, "lighting.strength") }
    styleMap?.let { it.requireEffectsField("preset", ReadableType.String, "style.preset") }
    styleMap?.let { it.requireEffectsField("strength", ReadableType.Number, "style.strength") }
    styleMap?.let { it.requireEffectsField("levels", ReadableType.Number, "style.levels") }
    filterMap?.let { it.requireEffectsField("lut", ReadableType.String, "filter.lut") }
    filterMap?.let { it.requireEffectsField("strength", ReadableType.Number, "filter.strength") }

    // The type check above only requires a string. A name that matches no Pipeline entry after
    // uppercasing falls back to LEGACY rather than failing.
    val pipeline = config.optString("pipeline")
      ?.let { runCatching { VideoEffectsConfig.Pipeline.valueOf(it.uppercase()) }.getOrNull() }
      ?: VideoEffectsConfig.Pipeline.LEGACY

    // Doubles are narrowed to Float, so {"framing":{"enabled":true}} gives Framing(enabled = true,
    // maxZoom = 2.0f).
    val framing = VideoEffectsConfig.Framing(
      enabled = framingMap?.let { it.optBoolean("enabled", false) } ?: false,
      maxZoom = (framingMap?.let { it.optDouble("maxZoom", 2.0) } ?: 2.0).toFloat()
    )
    val lighting = VideoEffectsConfig.Lighting(
      enabled = lightingMap?.let { it.optBoolean("enabled", false) } ?: false,
      strength = (lightingMap?.let { it.optDouble("strength", 1.0) } ?: 1.0).toFloat()
    )
    // An unknown preset name gives StylePreset.OFF, and an absent levels gives 5.
    val style = VideoEffectsConfig.Style(
      preset = styleMap?.let { it.optString("preset") }
        ?.let { runCatching { VideoEffectsConfig.StylePreset.valueOf(it.uppercase()) }.getOrNull() }
        ?: VideoEffectsConfig.StylePreset.OFF,
      strength = (styleMap?.let { it.optDouble("strength", 1.0) } ?: 1.0).toFloat(),
      levels = styleMap?.let { it.optInt("levels") } ?: 5
    )
    // An unknown lut name gives Lut.OFF rather than an error.
    val filter = VideoEffectsConfig.Filter(
      lut = filterMap?.let { it.optString("lut") }
        ?.let { runCatching { VideoEffectsConfig.Lut.valueOf(it.uppercase()) }.getOrNull() }
        ?: VideoEffectsConfig.Lut.OFF,
      strength = (filterMap?.let { it.optDouble("strength", 1.0) } ?: 1.0).toFloat()
    )
    // Opaque passthrough bag: null values are dropped so that the
    // remaining entries fit the non-null `Map<String, Any>` of
    // VideoEffectsConfig.extra.
    val extra = config.optMap("extra")
      ?.toHashMap()
      ?.filterValues { it != null }
      ?.mapValues { it.value!! }
      ?: emptyMap()

    return VideoEffectsConfig(
      pipeline = pipeline,
      framing = framing,
      lighting = lighting,
      style = style,
      filter = filter,
      extra = extra
    )
  }

  /**
   * Accepts a numeric string as epoch milliseconds or an ISO-8601 instant. For example, "1500"
   * gives 1500.0, and an unparseable string gives 0.0 instead of throwing.
   */
  private fun epochMillisOf(timestamp: String): Double {
    if (timestamp.isEmpty()) return 0.0
    timestamp.toDoubleOrNull()?.let { return it }
    return runCatching { Instant.parse(timestamp).toEpochMilli().toDouble() }.getOrDefault(0.0)
  }

  /**
   * Only 2 and 3 select a layer. Null, 1 and every other number give null, leaving the layer count
   * to the SDK.
   */
  private fun encodingLayerOf(raw: Int?): EncodingLayer? = when (raw) {
    2 -> EncodingLayer.MAX_LAYER_2
    3 -> EncodingLayer.MAX_LAYER_3
    else -> null
  }

  /**
   * Shared by the camera and microphone creators. The SDK is initialized first, the factory runs
   * on Dispatchers.Default, and the track is registered back on the main thread before the promise
   * resolves with {trackId, settings}.
   */
  private fun createRegisteredTrack(
    promise: Promise,
    factory: suspend () -> CustomStreamTrack
  ) {
    bridgeScope.launch {
      try {
        // Called before every creation, so a track can be built before any room exists.
        VideoSDK.initialize(reactCtx.applicationContext)
        val track = withContext(Dispatchers.Default) { factory() }
        // Registration produces the id that JS later passes to enableCam, changeMic,
        // runPreCallTest or releaseTrack.
        val trackId = registerCustomTrack(track)
        promise.resolve(Arguments.createMap().apply {
          putString("trackId", trackId)
          putMap("settings", trackSettings(track))
        })
      } catch (e: Throwable) { rejectTyped(promise, e) }
    }
  }

  // Asks the user for screen capture permission; the pending share is dropped if the request fails.
  // Runs on the UI thread through RoomTask, mode 0.
  fun requestTrackScreenCapture(activity: Activity, promise: Promise) {
    try {
      val manager = activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
      // The capture result comes back through screenShareResultListener, matched by
      // SCREEN_SHARE_REQUEST. This method settles nothing when the launch succeeds.
      activity.startActivityForResult(manager.createScreenCaptureIntent(), SCREEN_SHARE_REQUEST)
    } catch (e: Throwable) {
      // Clearing before rejecting keeps the listener from settling the same promise a second time.
      pendingScreenShare = null
      rejectTyped(promise, e)
    }
  }

  // Asks the user for screen capture permission; the pending share is dropped if the request fails.
  // Runs on the UI thread through RoomTask, mode 1.
  fun requestShareScreenCapture(activity: Activity, promise: Promise) {
    try {
      val manager = activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
      activity.startActivityForResult(manager.createScreenCaptureIntent(), SCREEN_SHARE_REQUEST)
    } catch (e: Throwable) {
      // Same clearing as in the track variant, so a later activity result cannot reach this
      // rejected promise.
      pendingScreenShare = null
      rejectTyped(promise, e)
    }
  }

  /**
   * Each removal has its own runCatching, so a throw from one participant's listeners does not
   * leave the room's own listeners attached.
   */
  private fun detachRoom(room: Room) {
    runCatching { room.localParticipant.removeAllEventListeners() }
    runCatching { room.participants.values.forEach { it.removeAllEventListeners() } }
    runCatching { room.removeAllEventListeners() }
  }

  /**
   * Resolves null when no audio device is selected, otherwise {deviceId, label}.
   */
  private fun fetchSelectedAudioDevice(promise: Promise) {
    try {
      val device = VideoSDK.getSelectedAudioDevice()
      promise.resolve(device?.let { selectedDeviceMap(it.deviceId, it.label) })
    } catch (e: Throwable) { rejectTyped(promise, e) }
  }

  private fun fetchSelectedVideoDevice(promise: Promise) {
    try {
      val device = VideoSDK.getSelectedVideoDevice()
      // The facing mode is sent in lowercase, e.g. FacingMode.front as "front", or as an explicit
      // null.
      promise.resolve(device?.let {
        selectedDeviceMap(it.deviceId, it.label).apply {
          it.facingMode?.name?.lowercase()?.let { putString("facingMode", it) }
            ?: putNull("facingMode")
        }
      })
    } catch (e: Throwable) { rejectTyped(promise, e) }
  }

  /**
   * These accessors return whatever the participant getter gives. resolveStats accepts a
   * JSONArray, a JSONObject or any other value.
   */
  private fun videoStatsOf(participant: Participant): Any? = participant.getVideoStats()

  private fun shareStatsOf(participant: Participant): Any? = participant.getShareStats()

  private fun audioStatsOf(participant: Participant): Any? = participant.getAudioStats()

  private fun shareAudioStatsOf(participant: Participant): Any? = participant.getShareAudioStats()

  /**
   * Transport stats are typed as a JSONObject and go through resolveStatsMap instead.
   */
  private fun transportStatsOf(participant: Participant): JSONObject? = participant.getTransportStats()

  private fun handedOverTrack(roomId: String, handle: ReadableMap?, video: Boolean): CustomStreamTrack? {
    // An empty or non-string trackId counts as no handle, so no error event is emitted for it.
    val trackId = handle?.typedString("trackId")?.takeIf { it.isNotEmpty() } ?: return null
    return registeredTrack(roomId, trackId, video)
  }

  /**
   * True for a present key with a non-null value. The opt readers build on it, so an explicit JS
   * null reads the same as an absent key.
   */
  private fun ReadableMap.has(key: String): Boolean = hasKey(key) && !isNull(key)

  internal fun ReadableMap.hasValue(key: String): Boolean = hasKey(key) && !isNull(key)

  /**
   * Every HLS field is optional. An empty JSON object gives an HLSConfig of nulls, while a null
   * object gives no config at all.
   */
  private fun hlsConfigOf(json: JSONObject?): HLSConfig? = json?.let {
    HLSConfig(configLayoutOf(it), configThemeOf(it), configModeOf(it), configQualityOf(it), configOrientationOf(it))
  }

  /**
   * A media argument from JS: an existing track id, track options, or a device id.
   *
   * Options accepted by `enableCam` / `changeCam` / `changeMic`: either a
   * registered [trackId] or free-form [trackOptions] / [deviceId].
   * Every field is optional. mediaArgumentOf fills only those present in the JS argument.
   * All fields default to null, so an unset field is passed to the SDK as null.
   */
  class MediaArgument(
    val trackId: String? = null,
    val trackOptions: ReadableMap? = null,
    val deviceId: String? = null,
  )

  /**
   * Installs the white screen-flash overlay for the current Activity, once per Activity.
   */
  private fun installScreenFlash() {
    /**
     * With no current Activity the call returns silently and nothing is installed.
     */
    val activity = reactCtx.currentActivity ?: return
    /**
     * Identity check on the weakly held Activity. A repeat call on the same Activity does nothing,
     * while a new Activity or a collected reference installs a fresh overlay.
     */
    if (screenFlashActivity?.get() === activity) return
    VideoSDK.setScreenFlash(ScreenFlash.whiteOverlay(activity))
    /**
     * Held weakly so the module does not keep a destroyed Activity alive.
     */
    screenFlashActivity = WeakReference(activity)
  }

  /**
   * asDouble().toInt() truncates toward zero and clamps: 640.9 gives 640, -1.5 gives -1, NaN gives
   * 0 and 3e10 gives Int.MAX_VALUE. Values that are not numbers give null.
   */
  private fun Dynamic?.intOrNull(): Int? =
    if (this != null && !isAbsent() && type == ReadableType.Number) asDouble().toInt()
    else null

  /** Builds the SDK's invalid-parameter exception carrying [message]. */
  internal fun invalidParameter(message: String): VideoSDKException {
    // Every argument rejection uses this one SDK error code, so JS can tell bad input from SDK
    // failures by the code alone.
    val error = VideoSDKError.ERROR_INVALID_PARAMETER
    return VideoSDKException(error.code, error.name, message)
  }

  /** Leaves and detaches every room, stops a running pre-call test and stops all custom tracks. */
  internal fun releaseBridgeState() {
    // leave is launched on the main dispatcher and runs later, while listeners are removed at
    // once, so events from a leaving room do not reach JS during teardown.
    for (room in BridgeRegistry.rooms.values) {
      bridgeScope.launch { room.leave() }
      // Best effort during teardown.
      try {
        room.removeAllEventListeners()
      } catch (e: Throwable) {
      }
    }
    // Cleared right after the loop, without waiting for the launched leaves to finish.
    BridgeRegistry.rooms.clear()
    try {
      VideoSDK.stopPreCallTest()
    } catch (e: Throwable) {
    }
    // Each track is stopped inside its own try, so one failing stop does not leave the others
    // running.
    for (track in BridgeRegistry.takeCustomTracks()) {
      try {
        track.stop()
      } catch (e: Throwable) {
      }
    }
  }

  /**
   * Treats a Kotlin null, a JS null and an undefined argument alike.
   */
  private fun Dynamic?.isAbsent(): Boolean =
    this == null || isNull || type == ReadableType.Null

  /**
   * null, "" and "all" in any case mean every kind. pauseAllStreams and resumeAllStreams pass that
   * on as a null kind.
   */
  private fun isAllKinds(raw: String?): Boolean =
    raw == null || raw.isEmpty() || raw.equals("all", ignoreCase = true)

  /** True when [candidate] already looks like createTrack input (kind/options/config keys present). */
  private fun isTrackShaped(candidate: ReadableMap): Boolean {
    // Examples: {"kind":"audio"} and {"cameraId":"0"} are track-shaped and {"foo":1} is not. A
    // "kind" other than video or audio does not count on its own.
    if (candidate.typedString("kind") in setOf("video", "audio")) return true
    if (candidate.typedMap("options") != null) return true
    return TRACK_OPTION_KEYS.any { candidate.has(it) }
  }

  /**
   * WritableArray has no long slot, so a Long becomes a double and integers above 2^53 lose
   * precision. An Int stays an Int, and any other value type is sent as its toString.
   */
  private fun jsonToArray(json: JSONArray): WritableArray {
    val out = Arguments.createArray()
    for (i in 0 until json.length()) {
      when (val value = json.opt(i)) {
        null, JSONObject.NULL -> out.pushNull()
        is Boolean -> out.pushBoolean(value)
        is Int -> out.pushInt(value)
        is Long -> out.pushDouble(value.toDouble())
        is Double -> out.pushDouble(value)
        is JSONObject -> out.pushMap(jsonToMap(value))
        is JSONArray -> out.pushArray(jsonToArray(value))
        else -> out.pushString(value.toString())
      }
    }
    return out
  }

  /**
   * Recursive, like jsonToArray. JSONObject.NULL becomes an explicit null entry, and a Long such
   * as 3000000000 is sent as the double 3.0E9.
   */
  internal fun jsonToMap(json: JSONObject): WritableMap {
    val out = Arguments.createMap()
    val keys = json.keys()
    while (keys.hasNext()) {
      val key = keys.next()
      when (val value = json.opt(key)) {
        null, JSONObject.NULL -> out.putNull(key)
        is Boolean -> out.putBoolean(key, value)
        is Int -> out.putInt(key, value)
        is Long -> out.putDouble(key, value.toDouble())
        is Double -> out.putDouble(key, value)
        is JSONObject -> out.putMap(key, jsonToMap(value))
        is JSONArray -> out.putArray(key, jsonToArray(value))
        else -> out.putString(key, value.toString())
      }
    }
    return out
  }

  /** Builds a livestream config from [json]; null when [json] is null. */
  internal fun livestreamConfigOf(json: JSONObject?): LivestreamConfig? {
    // A null object gives no config, and recording.enabled defaults to false when that key is
    // missing.
    json ?: return null
    return LivestreamConfig(
      configLayoutOf(json),
      configThemeOf(json),
      json.optJSONObject("recording")?.let {
        LivestreamRecordingConfig(it.optBoolean("enabled", false))
      },
    )
  }

  /** Coerces a Dynamic that may be JS `null` or not a map to a Kotlin null. */
  private fun Dynamic?.mapOrNull(): ReadableMap? =
    if (this != null && !isAbsent() && type == ReadableType.Map) asMap() else null

  /**
   * Case-insensitive, so "HD" selects hd. Other strings give null.
   */
  internal fun maxResolutionOf(raw: String?): MaxResolution? =
    when (raw?.lowercase(Locale.ROOT)) {
      "hd" -> MaxResolution.hd
      "sd" -> MaxResolution.sd
      else -> null
    }

  /** Reads a device id string, or a map holding a track id or track options. */
  private fun mediaArgumentOf(device: Dynamic?): MediaArgument {
    // Traces: "abc" gives deviceId "abc"; "", a number or a boolean gives all nulls;
    // {"trackId":"t1"} gives only trackId; {"options":{...}} gives those options; {"cameraId":"x"}
    // gives the map itself; {"foo":1} gives all nulls.
    if (device == null || device.isAbsent()) return MediaArgument()
    return when (device.type) {
      ReadableType.String ->
        MediaArgument(deviceId = device.asString()?.takeIf { it.isNotEmpty() })
      ReadableType.Map -> {
        val map = device.asMap() ?: return MediaArgument()
        val trackId = map.typedString("trackId")?.takeIf { it.isNotEmpty() }
        // A non-empty trackId wins, so any options in the same map are ignored.
        if (trackId != null) return MediaArgument(trackId = trackId)
        MediaArgument(
          trackOptions = map.typedMap("options") ?: if (isTrackShaped(map)) map else null,
        )
      }
      else -> MediaArgument()
    }
  }

  /**
   * A null or unmatched name gives null, leaving the encoder choice to the SDK.
   */
  private fun micTrackConfigOf(raw: String?): CustomMicrophoneTrackConfig? {
    raw ?: return null
    return CustomMicrophoneTrackConfig.entries.firstOrNull { it.name.equals(raw, ignoreCase = true) }
  }

  /**
   * The name is uppercased before valueOf, so a lowercase spelling of an entry name also matches.
   * valueOf's exception for an unknown name is caught and gives null, which changeMode rejects.
   */
  internal fun modeOf(raw: String?): Mode? =
    raw?.let { runCatching { Mode.valueOf(it.uppercase(Locale.ROOT)) }.getOrNull() }

  private fun noiseConfigOf(noiseConfig: ReadableMap?): NoiseConfig? {
    noiseConfig ?: return null
    // Each flag is null when absent or null, so only the flags that are given override the SDK
    // defaults.
    return NoiseConfig(
      if (noiseConfig.has("noiseSuppression")) noiseConfig.getBoolean("noiseSuppression") else null,
      if (noiseConfig.has("echoCancellation")) noiseConfig.getBoolean("echoCancellation") else null,
      if (noiseConfig.has("autoGainControl")) noiseConfig.getBoolean("autoGainControl") else null,
      if (noiseConfig.has("highPassFilter")) noiseConfig.getBoolean("highPassFilter") else null,
    )
  }

  /**
   * Falls back for an absent key or an explicit JS null.
   */
  internal fun ReadableMap.optBoolean(key: String, fallback: Boolean): Boolean =
    if (has(key) && !isNull(key)) getBoolean(key) else fallback

  internal fun ReadableMap.optBooleanOrNull(key: String): Boolean? =
    if (has(key) && !isNull(key)) getBoolean(key) else null

  /**
   * optDouble, optInt, optMap and optString give the fallback or null for an absent or JS-null
   * key. A present key of the wrong type goes on to the typed getter.
   */
  private fun ReadableMap.optDouble(key: String, fallback: Double): Double =
    if (has(key)) getDouble(key) else fallback

  internal fun ReadableMap.optInt(key: String): Int? =
    if (has(key)) getInt(key) else null

  private fun ReadableMap.optMap(key: String): ReadableMap? =
    if (has(key)) getMap(key) else null

  internal fun ReadableMap.optString(key: String): String? =
    if (has(key)) getString(key) else null

  /**
   * JSONObject.optString returns "" for a missing key, so a missing key and an empty string both
   * become null here.
   */
  private fun JSONObject.optStringOrNull(key: String): String? {
    val value = optString(key)
    return if (value.isNotEmpty()) value else null
  }

  /**
   * quality is the lowercase enum name, e.g. VideoQuality.HIGH becomes "high". metaData is left
   * out when it is null.
   */
  private fun participantMap(p: Participant): WritableMap {
    val map = Arguments.createMap()
    map.putString("id", p.id)
    map.putString("displayName", p.displayName)
    map.putString("mode", p.mode.name)
    map.putString("quality", p.videoQuality.name.lowercase(Locale.ROOT))
    map.putBoolean("isLocal", p.isLocal)
    p.metaData?.let { map.putMap("metaData", jsonToMap(it)) }
    map.putBoolean("isAgent", p.isAgent)
    (p as? AgentParticipant)?.let {
      map.putString("agentId", it.agentId)
      map.putString("agentState", it.agentState.name)
    }
    return map
  }

  /**
   * The local participant is checked first. Any other id is looked up among remote participants,
   * and an unknown id gives null.
   */
  internal fun participantOf(room: Room, participantId: String?): Participant? =
    if (room.localParticipant.id == participantId) room.localParticipant
    else room.participants[participantId]

  /**
   * The name is uppercased first, so "cam" gives CAM. Null and any unknown string give
   * SHARE_AND_CAM.
   */
  private fun pinTypeOf(raw: String?): PinType =
    when (raw?.uppercase(Locale.ROOT)) {
      "CAM" -> PinType.CAM
      "SHARE" -> PinType.SHARE
      else -> PinType.SHARE_AND_CAM
    }

  internal fun postTranscriptionOf(map: ReadableMap?): PostTranscriptionConfig? {
    map ?: return null
    // enabled defaults to true when absent or null, so passing a transcription map turns
    // post-transcription on unless the map says otherwise.
    return PostTranscriptionConfig(
      if (map.hasKey("enabled") && !map.isNull("enabled")) map.getBoolean("enabled") else true,
      summaryOf(map.getMap("summary")),
      map.optString("modelId"),
    )
  }

  /**
   * Same rules as buildMicrophoneTrack: an unknown encoderConfig and an absent noiseConfig both
   * become null.
   */
  private fun preCallAudioConfig(config: ReadableMap): PreCallAudioConfig =
    PreCallAudioConfig(
      config.optString("microphoneId"),
      micTrackConfigOf(config.optString("encoderConfig")),
      noiseConfigOf(config.optMap("noiseConfig")),
    )

  /** Serializes [result] and adds ids and settings of the tested tracks. */
  @Throws(JSONException::class)
  private fun preCallResultPayload(result: PreCallTestResult): WritableMap {
    // The result's string form is parsed as JSON. A string that is not JSON throws JSONException,
    // and runPreCallTest turns that into a rejection.
    val map = jsonToMap(JSONObject(result.toString()))
    result.camera?.track?.let { track ->
      map.putString("cameraTrackId", registerTestedTrack(track))
      map.putMap("cameraTrackSettings", trackSettings(track))
    }
    result.microphone?.track?.let { track ->
      map.putString("microphoneTrackId", registerTestedTrack(track))
      map.putMap("microphoneTrackSettings", trackSettings(track))
    }
    return map
  }

  private fun preCallTestOptions(
    options: ReadableMap,
    videoTrack: CustomStreamTrack?,
    audioTrack: CustomStreamTrack?,
  ): PreCallTestOptions {
    val token = options.optString("token") ?: ""
    // Null when samplingDuration is absent.
    val samplingDuration = options.optInt("samplingDuration")
    val audioOnly = options.optBoolean("audioOnly", false)
    // A sub-config is built only when its map is present.
    val videoConfig = options.optMap("videoConfig")?.let { preCallVideoConfig(it) }
    val audioConfig = options.optMap("audioConfig")?.let { preCallAudioConfig(it) }
    return PreCallTestOptions(token, samplingDuration, audioOnly, videoTrack, audioTrack, videoConfig, audioConfig)
  }

  private fun preCallVideoConfig(config: ReadableMap): PreCallVideoConfig {
    val cameraId = config.optString("cameraId")
    val encoderConfig = cameraTrackConfigOf(config.optString("encoderConfig"))
    // Matched exactly, so "Front" gives null here, although facingModeOf would accept it.
    val facingMode = when (config.optString("facingMode")) {
      "front" -> FacingMode.front
      "back" -> FacingMode.back
      else -> null
    }
    // Null when absent, leaving the default to PreCallVideoConfig.
    val multiStream = if (config.has("multiStream")) config.getBoolean("multiStream") else null
    val bitrateMode = config.optString("bitrateMode")?.let {
      runCatching { BitrateMode.valueOf(it.uppercase(Locale.ROOT)) }.getOrNull()
    }
    val maxLayer = encodingLayerOf(config.optInt("maxLayer"))
    return PreCallVideoConfig(cameraId, encoderConfig, facingMode, multiStream, bitrateMode, maxLayer)
  }

  // Body of setScreenFlash: true installs the flash sink, anything else clears
  // the sink and the Activity reference. Runs on the UI thread through DispatchRunnable, kind 22.
  fun applyScreenFlash(enabled: Boolean?, promise: Promise) {
    try {
      if (enabled == true) {
        installScreenFlash()
      } else {
        VideoSDK.setScreenFlash(null)
        screenFlashActivity = null
      }
      promise.resolve(null)
    } catch (e: Throwable) {
      rejectTyped(promise, e)
    }
  }

  // ── Helpers ──────────────────────────────────────────────────────────────

  internal fun preferredProtocolOf(raw: String?): VideoSDK.PreferredProtocol? =
    raw?.let { runCatching { VideoSDK.PreferredProtocol.valueOf(it.uppercase(Locale.ROOT)) }.getOrNull() }

  /**
   * The timestamp goes through epochMillisOf, so an ISO-8601 string arrives as epoch milliseconds
   * and an unparseable one as 0.
   */
  internal fun pubSubMessageMap(message: PubSubMessage): WritableMap {
    val map = Arguments.createMap()
    map.putString("id", message.id)
    map.putString("topic", message.topic)
    map.putString("message", message.message)
    map.putString("senderId", message.senderId)
    map.putString("senderName", message.senderName)
    map.putDouble("timestamp", epochMillisOf(message.timestamp))
    // payload is left out when it is null.
    message.payload?.let { map.putMap("payload", jsonToMap(it)) }
    return map
  }

  /**
   * Writes the key in both cases, so JS always finds participantId.
   */
  internal fun WritableMap.putIdOrNull(participantId: String?) {
    if (participantId == null) {
      putNull("participantId")
      return
    }
    putString("participantId", participantId)
  }

  /**
   * Uses the same five readers as hlsConfigOf, so an empty object gives all nulls.
   */
  internal fun recordingConfigOf(json: JSONObject?): RecordingConfig? {
    if (json != null) {
      return RecordingConfig(
        configLayoutOf(json),
        configThemeOf(json),
        configModeOf(json),
        configQualityOf(json),
        configOrientationOf(json),
      )
    }
    return null
  }

  /**
   * On a miss it rejects with "Unknown roomId ..." and returns null, so callers only need to
   * return.
   */
  internal fun roomOrReject(roomId: String, promise: Promise): Room? {
    val room = BridgeRegistry.rooms[roomId]
    if (room == null) {
      rejectTyped(promise, invalidParameter("Unknown roomId $roomId"))
    }
    return room
  }

  /**
   * Creates a new listener object bound to roomId on each call, so each room's events carry that
   * room's own id.
   */
  internal fun roomListener(roomId: String): VideoSDKRoomModuleRoomListener =
    VideoSDKRoomModuleRoomListener(roomId, this)

  /// Leaves a room still registered under [roomId] before a new one takes its place.
  internal suspend fun retireRoom(roomId: String, previous: Room) {
    Log.w(TAG, "createRoom: a room is still registered under $roomId \u2014 leaving it first")
    roomHandles.remove(roomId)
    // Listeners are detached before leave, so events from the old room do not reach JS under the
    // id the new room will use.
    detachRoom(previous)
    clearRoomRequests(roomId)
    // leave runs last, bounded by RETIRE_LEAVE_TIMEOUT_MS, and a timeout throws out of retireRoom.
    withTimeout(RETIRE_LEAVE_TIMEOUT_MS) {
      previous.leave()
    }
  }

  // Body of release: a handle that no longer matches the registered one is ignored.
  internal fun finishRelease(roomId: String, handle: String?, promise: Promise) {
    // Traces with "h2" registered: handle "h1" is ignored and resolves, handle "h2" releases, and
    // a null handle releases. With no registered handle, any handle releases.
    val current = roomHandles[roomId]
    if (handle != null && current != null && handle != current) {
      Log.d(TAG, "release ignored: stale handle for $roomId")
      promise.resolve(null)
      return
    }
    roomHandles.remove(roomId)
    // The room is removed from the registry before leave is launched, so later lookups reject at
    // once instead of reaching a room that is leaving.
    val room = BridgeRegistry.rooms.remove(roomId)
    if (room != null) {
      detachRoom(room)
      // leave runs in the scope after this function returns, and the promise resolves without
      // waiting for it.
      bridgeScope.launch {
        room.leave()
      }
    }
    clearRoomRequests(roomId)
    promise.resolve(null)
  }

  internal fun rejectTyped(promise: Promise, throwable: Throwable) {
    // An SDK error rejects with its code turned into a string and its own message, or "SDK error"
    // when the message is null.
    if (throwable is VideoSDKException) {
      promise.reject(throwable.code.toString(), throwable.message ?: "SDK error")
      return
    }
    // Any other throwable is logged with its stack trace before the rejection.
    Log.e(TAG, "unhandled bridge failure", throwable)
    promise.reject(
      BRIDGE_UNEXPECTED,
      "${throwable.javaClass.simpleName}: ${throwable.message ?: "no message"}",
      throwable,
    )
  }

  private fun rejectInvalidArg(promise: Promise, method: String, param: String, expected: String) {
    // For example, ("join", "roomId", "a string") gives "join: `roomId` must be a string." under
    // the invalid-parameter code.
    rejectTyped(promise, invalidParameter("$method: `$param` must be $expected."))
  }

  private fun ReadableMap.requireEffectsField(key: String, expected: ReadableType, path: String) {
    // Absent and null values pass, and only a present value of another type throws. For example, a
    // string at style.levels gives "setVideoEffects: `style.levels` must be a number.".
    if (hasValue(key) && getType(key) != expected) {
      val described = when (expected) {
        ReadableType.String -> "a string"
        ReadableType.Map -> "an object"
        ReadableType.Number -> "a number"
        ReadableType.Boolean -> "a boolean"
        else -> "of type ${expected.name}"
      }
      throw invalidParameter("setVideoEffects: `$path` must be $described.")
    }
  }

  private fun ReadableMap.typedMap(key: String): ReadableMap? {
    // A value of the wrong type gives null instead of throwing.
    if (hasValue(key) && getType(key) == ReadableType.Map) {
      return getMap(key)
    }
    return null
  }

  private fun ReadableMap.typedString(key: String): String? {
    // A non-string value gives null instead of throwing, so callers treat it like an absent key.
    if (hasValue(key) && getType(key) == ReadableType.String) {
      return getString(key)
    }
    return null
  }

  private fun Dynamic?.stringOrNull(): String? {
    // A null receiver, an absent value and a non-string value all give null.
    if (this == null) return null
    if (isAbsent() || type != ReadableType.String) return null
    return asString()
  }

  internal fun summaryOf(map: ReadableMap?): SummaryConfig? {
    if (map != null) {
      return SummaryConfig(
        if (map.hasKey("enabled") && !map.isNull("enabled")) map.getBoolean("enabled") else true,
        map.optString("prompt"),
      )
    }
    return null
  }

  internal fun ReadableMap.toJson(key: String): JSONObject? {
    // An absent or null key gives null, and so does any failure while converting the map.
    if (!has(key)) return null
    return runCatching { JSONObject(getMap(key)!!.toHashMap()) }.getOrNull()
  }

  private fun selectedDeviceMap(deviceId: String?, label: String?): WritableMap {
    val map = Arguments.createMap()
    map.putString("deviceId", deviceId)
    map.putString("label", label)
    return map
  }

  // ── Stats ────────────────────────────────────────────────────────────────

  /// Runs [get] off the bridge thread and resolves its result as an array.
  private fun resolveStats(roomId: String, participantId: String, promise: Promise, get: (Participant) -> Any?) {
    // The room lookup and its rejection happen on the calling thread. Only the participant lookup
    // and the stats call run on the pool.
    val room = roomOrReject(roomId, promise) ?: return
    statsExecutor.execute {
      try {
        val participant = participantOf(room, participantId)
          ?: throw invalidParameter("Unknown participantId $participantId")
        // A JSONObject is wrapped as a one-element array, and null or any other value gives an
        // empty array, so JS always receives an array.
        val array = when (val stats = get(participant)) {
          is JSONArray -> jsonToArray(stats)
          is JSONObject -> Arguments.createArray().apply { pushMap(jsonToMap(stats)) }
          else -> Arguments.createArray()
        }
        promise.resolve(array)
      } catch (e: Throwable) {
        rejectTyped(promise, e)
      }
    }
  }

  /// Runs [get] off the bridge thread and resolves its result as a map or null.
  private fun resolveStatsMap(roomId: String, participantId: String, promise: Promise, get: (Participant) -> Any?) {
    val room = roomOrReject(roomId, promise) ?: return
    statsExecutor.execute {
      try {
        val participant = participantOf(room, participantId)
          ?: throw invalidParameter("Unknown participantId $participantId")
        // Any result that is not a JSONObject throws ClassCastException here, which rejects with
        // the unexpected-bridge code. A null result resolves null.
        val stats = get(participant) as JSONObject?
        promise.resolve(if (stats != null) jsonToMap(stats) else null)
      } catch (e: Throwable) {
        rejectTyped(promise, e)
      }
    }
  }

  // ── Request consent ──────────────────────────────────────────────────────
  // applyEntryDecision is in the companion, where DispatchRunnable calls it.

  private fun applyMediaRelayResponse(accept: Boolean, actions: Pair<() -> Unit, () -> Unit>, promise: Promise) {
    (if (accept) actions.first else actions.second).invoke()
    // The pair's first element accepts and its second rejects. The promise resolves after the
    // chosen callback returns.
    promise.resolve(null)
  }

  private fun applyMicResponse(accept: Boolean, listener: MicRequestListener, promise: Promise) {
    if (accept) {
      listener.accept()
    } else {
      listener.reject()
    }
    promise.resolve(null)
  }

  private fun applyWebcamResponse(accept: Boolean, listener: WebcamRequestListener, promise: Promise) {
    if (accept) {
      listener.accept()
    } else {
      listener.reject()
    }
    promise.resolve(null)
  }

  // ── Realtime store ───────────────────────────────────────────────────────

  internal fun emitStoreChanged(roomId: String, key: String, value: String?, participant: Participant?) {
    // updatedBy is null when the SDK reports no participant, and value may also be null.
    val map = base(roomId)
    map.putString("key", key)
    map.putString("value", value)
    map.putString("updatedBy", participant?.id)
    emit("storeChanged", map)
  }

  private suspend fun startObserving(room: Room, key: String, listener: RealtimeStoreListener, promise: Promise) {
    // observe runs before the map insert, so a throw from observe leaves no entry behind and
    // storeObserve can be called again.
    room.realtimeStore.observe(key, listener)
    // The map holds one listener per room and key. A second observe of the same key replaces the
    // stored listener.
    storeListeners[room.roomId to key] = listener
    promise.resolve(null)
  }

  private suspend fun stopObserving(room: Room, key: String, listener: RealtimeStoreListener, promise: Promise) {
    // storeStopObserving already removed the listener from storeListeners, so a throw here leaves
    // no entry behind.
    room.realtimeStore.stopObserving(key, listener)
    promise.resolve(null)
  }

  // ── CustomTrack ──────────────────────────────────────────────────────────

  internal fun trackNotCreated(what: String): VideoSDKException {
    val code = VideoSDKError.ERROR_INVALID_CUSTOM_TRACK_CONFIG
    return VideoSDKException(code.code, code.name, "The custom $what track could not be created; the reason was reported on the error event.")
  }

  internal fun registerCustomTrack(track: CustomStreamTrack): String {
    // Every call generates a fresh id, even for a track that is already registered.
    // registerTestedTrack avoids that by checking for an existing id first.
    val trackId = Formatter.newId()
    BridgeRegistry.putCustomTrack(trackId, track)
    // Assigning onEnded replaces any earlier handler on the track. The event carries code and
    // message only when the track ended with an error.
    track.onEnded = { error ->
      val p = Arguments.createMap()
      p.putString("trackId", trackId)
      if (error != null) {
        p.putInt("code", error.code)
        p.putString("message", error.message)
      }
      emit("customTrackEnded", p)
    }
    return trackId
  }

  private fun registerTestedTrack(track: CustomStreamTrack): String =
    BridgeRegistry.customTrackIdOf(track) ?: registerCustomTrack(track)

  /// A registered track, or null after reporting an error event when it is gone.
  private fun registeredTrack(roomId: String, trackId: String, video: Boolean): CustomStreamTrack? {
    val track = BridgeRegistry.customTrack(trackId)
    if (track == null) {
      reportTrackUnavailable(roomId, video)
      return null
    }
    return track
  }

  private fun reportTrackUnavailable(roomId: String, video: Boolean) {
    // Reported through the "error" event with the room's id rather than a rejection, and the
    // caller goes on without the track.
    val code = if (video) VideoSDKError.ERROR_CUSTOM_VIDEO_TRACK_ENDED else VideoSDKError.ERROR_CUSTOM_AUDIO_TRACK_ENDED
    val map = base(roomId)
    map.putInt("code", code.code)
    map.putString("name", code.name)
    map.putString("message", code.message)
    emit("error", map)
  }

  private fun rejectInvalidTestTrack(promise: Promise, video: Boolean) {
    val code = if (video) VideoSDKError.ERROR_INVALID_CUSTOM_VIDEO_TRACK else VideoSDKError.ERROR_INVALID_CUSTOM_AUDIO_TRACK
    // Unlike rejectTyped, this rejection uses the error's name as its code rather than the numeric
    // code.
    promise.reject(code.name, code.message)
  }

  private fun staleTrack(video: Boolean): VideoSDKException {
    val code = if (video) VideoSDKError.ERROR_INVALID_CUSTOM_VIDEO_TRACK else VideoSDKError.ERROR_INVALID_CUSTOM_AUDIO_TRACK
    val name = if (video) "video" else "audio"
    // The code tells video from audio, and the message tells JS to create a new track.
    return VideoSDKException(code.code, code.name, "The custom $name track is no longer available: it was stopped or released. Create a new track.")
  }

  /// A registered custom track; a track that is no longer registered throws the
  /// stale-track error instead of being used.
  internal fun publishableTrack(trackId: String, video: Boolean): CustomStreamTrack {
    val track = BridgeRegistry.customTrack(trackId)
    if (track == null) {
      throw staleTrack(video)
    }
    return track
  }

  internal fun trackSettings(track: CustomStreamTrack): WritableMap {
    val settings = Arguments.createMap()
    track.encoderConfig?.let { settings.putString("encoderConfig", it) }
    // The underlying track's kind picks the branch. "video" gets camera settings, and any other
    // kind, a null track included, gets microphone settings.
    if (track.track?.kind() == "video") {
      settings.putString("facingMode", track.facingMode.name)
      settings.putBoolean("multiStream", track.multiStream)
      track.cameraId?.let { settings.putString("cameraId", it) }
      track.maxLayer?.let { layer ->
        settings.putInt("maxLayer", if (layer == EncodingLayer.MAX_LAYER_2) 2 else 3)
      }
      settings.putString("bitrateMode", track.bitrateMode.name)
      track.codec?.let { settings.putString("codec", it.name) }
      // A zero or negative width, height or frame rate is left out of the settings.
      if (track.width > 0) settings.putInt("width", track.width)
      if (track.height > 0) settings.putInt("height", track.height)
      if (track.frameRate > 0) settings.putInt("frameRate", track.frameRate)
    } else {
      track.microphoneId?.let { settings.putString("microphoneId", it) }
      // The nested noise map holds only the flags that are set.
      track.noiseConfig?.let { noise ->
        val nested = Arguments.createMap()
        noise.noiseSuppression?.let { nested.putBoolean("noiseSuppression", it) }
        noise.echoCancellation?.let { nested.putBoolean("echoCancellation", it) }
        noise.autoGainControl?.let { nested.putBoolean("autoGainControl", it) }
        noise.highPassFilter?.let { nested.putBoolean("highPassFilter", it) }
        settings.putMap("noiseConfig", nested)
      }
    }
    return settings
  }

  internal fun streamKindOf(raw: String?): StreamKind? {
    // Gives null for "all", so callers can pass the result straight to pauseAllStreams and
    // resumeAllStreams. An unknown name also gives null, which is why callers check isAllKinds
    // first.
    if (raw.isNullOrEmpty() || raw.equals("all", ignoreCase = true)) return null
    return StreamKind.entries.firstOrNull { it.name.equals(raw, ignoreCase = true) }
  }

  private fun streamOf(participant: Participant, streamId: String, verb: String): RTCStream {
    val code = VideoSDKError.ERROR_ACTION_NOT_SUPPORTED
    // Only streams in the participant's streams map can be paused or resumed. For example, a
    // missing id with verb "paused" throws "This stream cannot be paused; only active remote
    // streams can be paused.".
    return participant.streams[streamId]
      ?: throw VideoSDKException(
        code.code,
        code.name,
        "This stream cannot be $verb; only active remote streams can be $verb.",
      )
  }

  /**
   * Forwards room-level SDK callbacks to JS, each tagged with this listener's room id through
   * event.
   */
  internal class RoomListener(
    private val roomId: String,
    private val module: VideoSDKRoomModule,
  ) : RoomEventListener() {

    /**
     * Every event starts from base(roomId), then the fill lambda adds its own fields before emit.
     */
    private inline fun event(name: String, fill: WritableMap.() -> Unit) {
      val params = module.base(roomId)
      params.fill()
      module.emit(name, params)
    }

    /**
     * switchRoomId is not forwarded, and neither is the leave reason in onRoomLeft. Both events
     * carry roomId alone.
     */
    override fun onRoomJoined(switchRoomId: String?) = event("roomJoined") {}

    override fun onRoomLeft(reason: LeaveReason) = event("roomLeft") {}

    override fun onParticipantJoined(participant: Participant) = event("participantJoined") {
      putString("participantId", participant.id)
    }

    override fun onParticipantLeft(participant: Participant, reason: LeaveReason) = event("participantLeft") {
      putString("participantId", participant.id)
    }

    /**
     * Only participantId is emitted, next to roomId.
     */
    override fun onMicRequested(participantId: String, listener: MicRequestListener) = event("micRequested") {
      putString("participantId", participantId)
    }

    override fun onWebcamRequested(participantId: String, listener: WebcamRequestListener) = event("webcamRequested") {
      putString("participantId", participantId)
    }

    // Pubsub messages reach JS through each subscription's PubSubSubscribeListener.

    override fun onError(error: VideoSDKError) = event("error") {
      // The payload gets the error's code, name and message.
      error.let {
        putInt("code", it.code)
        putString("name", it.name)
      }
      putString("message", error.message)
    }
  }

  /**
   * The value is trimmed and lowercased first: " High " gives HIGH, "s1t2" gives MEDIUM and "s3t0"
   * gives null.
   */
  private fun videoQualityOf(raw: String?): VideoQuality? = when (raw?.trim()?.lowercase()) {
    "s0t0", "s0t1", "s0t2", "low" -> VideoQuality.LOW
    "s1t0", "s1t1", "s1t2", "medium", "med" -> VideoQuality.MEDIUM
    "s2t0", "s2t1", "s2t2", "high" -> VideoQuality.HIGH
    else -> null
  }

  /**
   * A when over the enum with no else must stay exhaustive, so a new MediaType entry will not
   * compile until it is mapped here. Note the camelCase "shareAudio".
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

  private fun launchParticipant(
    roomId: String,
    participantId: String,
    promise: Promise,
    block: suspend (Participant) -> Any?,
  ) {
    // A missing participant throws inside withRoom's coroutine, so it is reported as a rejection
    // with the invalid-parameter code. The local participant is found as well as remote ones.
    launchRoom(roomId, promise) { room -> withParticipant(room, participantId, block) }
  }

  /**
   * Build + run a coroutine on [bridgeScope] and convert exceptions to
   * promise rejections through [rejectTyped]. The lambda returns a value
   * to be resolved, or null when no value is needed.
   */
  private fun launchRoom(
    roomId: String,
    promise: Promise,
    block: suspend (Room) -> Any?,
  ) {
    // Everything inside the block, including a missing room, turns into a rejection. A null or
    // Unit result resolves with null.
    bridgeScope.launch { withRoom(roomId, promise, block) }
  }

  /**
   * NativeEventEmitter calls this from JS. Nothing is tracked natively.
   */
  @ReactMethod fun addListener(eventName: String) { /* no-op — event emitter */ }

  @ReactMethod
  fun applyVideoProcessor(roomIdArg: Dynamic, nameArg: Dynamic, promise: Promise) {
    // roomId and name are type-checked before the registry lookup, so a wrongly typed argument
    // rejects before the "No VideoFrameProcessor registered" message can appear.
    val roomId = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "applyVideoProcessor", "roomId", "a string")
    val name = nameArg.stringOrNull() ?: return rejectInvalidArg(promise, "applyVideoProcessor", "name", "a string")
    // Looked up before launching, so an unknown name rejects without touching the room.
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
    launchRoom(roomId, promise) { room ->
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
    // An absent or null flash is allowed, and any other non-string value rejects.
    if (!flashArg.isAbsent() && flashArg.stringOrNull() == null) {
      return rejectInvalidArg(promise, "captureImage", "flash", "a string or null")
    }
    // Only "on", after trimming and lowercasing, turns the flash on, so "ON " works too. "auto" or
    // null give OFF.
    val flash = when (flashArg.stringOrNull()?.trim()?.lowercase()) {
      "on" -> CaptureFlash.ON
      else -> CaptureFlash.OFF
    }
    // Show the screen flash before the capture starts.
    if (flash == CaptureFlash.ON) installScreenFlash()
    // The capture result, a base64 image, may be null, which resolves the promise with null.
    launchParticipant(roomId, participantId, promise) { participant ->
      participant.captureParticipantImage(width, height, flash)
    }
  }

  @ReactMethod
  fun changeCam(roomIdArg: Dynamic, webcam: Dynamic, promise: Promise) {
    val roomId = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "changeCam", "roomId", "a string")
    // mediaArgumentOf never rejects. An unreadable argument becomes an empty MediaArgument, which
    // is passed on to changeCamFromArgument.
    val arg = mediaArgumentOf(webcam)
    // A registered track's lifetime belongs to its registry entry; it is not stopped here.
    launchRoom(roomId, promise) { room -> room.changeCamFromArgument(arg, this) }
  }

  @ReactMethod
  fun changeMic(roomIdArg: Dynamic, microphone: Dynamic, promise: Promise) {
    val roomId = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "changeMic", "roomId", "a string")
    val arg = mediaArgumentOf(microphone)
    launchRoom(roomId, promise) { room -> room.changeMicFromArgument(arg, this) }
  }

  @ReactMethod
  fun changeMode(roomIdArg: Dynamic, modeArg: Dynamic, promise: Promise) {
    val roomId = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "changeMode", "roomId", "a string")
    val raw = modeArg.stringOrNull() ?: return rejectInvalidArg(promise, "changeMode", "mode", "a string")
    // A string that names no Mode entry is rejected before the room is touched.
    val mode = modeOf(raw)
      ?: return rejectInvalidArg(promise, "changeMode", "mode", "one of SEND_AND_RECV, SIGNALLING_ONLY, RECV_ONLY")
    launchRoom(roomId, promise) { room ->
      room.changeModeTo(mode); null
    }
  }

  @ReactMethod
  fun changeTranslationLanguage(roomIdArg: Dynamic, languageArg: Dynamic, promise: Promise) {
    val roomId = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "changeTranslationLanguage", "roomId", "a string")
    val language = languageArg.stringOrNull() ?: return rejectInvalidArg(promise, "changeTranslationLanguage", "language", "a string")
    launchRoom(roomId, promise) { room ->
      room.changeTranslationLanguageTo(language); null
    }
  }

  @ReactMethod
  fun consumeMicStreams(roomIdArg: Dynamic, participantIdArg: Dynamic, promise: Promise) {
    val roomId = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "consumeMicStreams", "roomId", "a string")
    val participantId = participantIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "consumeMicStreams", "participantId", "a string")
    // Participant commands with nothing to return end with null, so the promise resolves null.
    launchParticipant(roomId, participantId, promise) { it.consumeParticipantMicStreams(); null }
  }

  @ReactMethod
  fun consumeWebcamStreams(roomIdArg: Dynamic, participantIdArg: Dynamic, promise: Promise) {
    val roomId = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "consumeWebcamStreams", "roomId", "a string")
    val participantId = participantIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "consumeWebcamStreams", "participantId", "a string")
    launchParticipant(roomId, participantId, promise) { consumeWebcamStreams(it); null }
  }

  // ───────────── Capture-track creation ─────────────

  @ReactMethod
  fun createCameraVideoTrack(optionsArg: Dynamic, promise: Promise) {
    // An absent or null options value becomes an empty map, so every key takes its default. A
    // present value that is not a map rejects.
    val options = optionsArg.mapOrNull()
    if (options == null && !optionsArg.isAbsent()) {
      return rejectInvalidArg(promise, "createCameraVideoTrack", "options", "an object or null")
    }
    createRegisteredTrack(promise) {
      // A null track from the SDK becomes the custom-track-config error.
      buildCameraTrack(options ?: Arguments.createMap()) ?: throw trackNotCreated("camera")
    }
  }

  @ReactMethod
  fun createMicrophoneAudioTrack(optionsArg: Dynamic, promise: Promise) {
    val options = optionsArg.mapOrNull()
    if (options == null && !optionsArg.isAbsent()) {
      return rejectInvalidArg(promise, "createMicrophoneAudioTrack", "options", "an object or null")
    }
    createRegisteredTrack(promise) {
      buildMicrophoneTrack(options ?: Arguments.createMap()) ?: throw trackNotCreated("microphone")
    }
  }

  @ReactMethod
  fun createRoom(configArg: Dynamic, promise: Promise) {
    // Checks run synchronously in this order: config, current Activity, roomId, token. The first
    // failure rejects and nothing is launched.
    val config = configArg.mapOrNull()
      ?: return rejectInvalidArg(promise, "createRoom", "config", "an object")
    // The Activity is captured now and passed into createRoomBody.
    val activity = reactCtx.currentActivity
      ?: return rejectTyped(promise, invalidParameter("No current Activity"))
    val roomId = config.getString("roomId")
      ?: return rejectTyped(promise, invalidParameter("roomId is required"))
    // A missing roomId and an empty one both reject with the same message.
    if (roomId.isEmpty()) return rejectTyped(promise, invalidParameter("roomId is required"))
    val token = config.optString("token")
    if (token.isNullOrEmpty()) return rejectTyped(promise, invalidParameter("token is required"))
    // The room is built from the config in createRoomBody, which settles the promise itself.
    bridgeScope.launch { createRoomBody(roomId, activity, config, token, promise) }
  }

  @ReactMethod
  fun createScreenShareVideoTrack(optionsArg: Dynamic, promise: Promise) {
    // For a standalone track, multiStream and withAudio default to false, with a null roomId and
    // forTrack true. enableScreenShare defaults withAudio to true instead.
    val options = optionsArg.mapOrNull()
    if (options == null && !optionsArg.isAbsent()) {
      return rejectInvalidArg(promise, "createScreenShareVideoTrack", "options", "an object or null")
    }
    // Launching the capture prompt needs the current Activity. Without one the call rejects before
    // anything is stashed.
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
    // activity result. A failed request clears the pending request before rejecting, so its
    // promise is not settled a second time.
    UiThreadUtil.runOnUiThread(RoomTask(activity, this, promise, 0))
  }

  // ───────────── Room lifecycle / state ─────────────

  @ReactMethod fun disableAdaptiveSubscriptions(roomIdArg: Dynamic, promise: Promise) {
    val roomId = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "disableAdaptiveSubscriptions", "roomId", "a string")
    // Room commands with nothing to return end with null, so the promise resolves null.
    launchRoom(roomId, promise) { disableAdaptiveSubscriptions(it); null }
  }
  @ReactMethod fun disableCam(roomIdArg: Dynamic, promise: Promise) {
    val roomId = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "disableCam", "roomId", "a string")
    launchRoom(roomId, promise) { disableCam(it); null }
  }

  /**
   * Synchronous: the promise resolves right after the SDK call returns.
   */
  @ReactMethod fun disableLogForwarding(promise: Promise) {
    VideoSDK.disableLogForwarding()
    promise.resolve(null)
  }

  @ReactMethod fun disableParticipantCam(roomIdArg: Dynamic, participantIdArg: Dynamic, promise: Promise) {
    val roomId = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "disableParticipantCam", "roomId", "a string")
    val participantId = participantIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "disableParticipantCam", "participantId", "a string")
    launchParticipant(roomId, participantId, promise) { disableParticipantCam(it); null }
  }

  @ReactMethod fun disableParticipantMic(roomIdArg: Dynamic, participantIdArg: Dynamic, promise: Promise) {
    val roomId = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "disableParticipantMic", "roomId", "a string")
    val participantId = participantIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "disableParticipantMic", "participantId", "a string")
    launchParticipant(roomId, participantId, promise) { disableParticipantMic(it); null }
  }

  @ReactMethod fun disableScreenShare(roomIdArg: Dynamic, promise: Promise) {
    val roomId = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "disableScreenShare", "roomId", "a string")
    launchRoom(roomId, promise) { disableScreenShare(it); null }
  }

  @ReactMethod fun e2eeEnabled(roomIdArg: Dynamic, promise: Promise) {
    val roomId = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "e2eeEnabled", "roomId", "a string")
    // Synchronous lookup: resolves the room's e2eeEnabled flag without starting a coroutine.
    val room = roomOrReject(roomId, promise) ?: return
    promise.resolve(room.e2eeEnabled)
  }

  @ReactMethod fun enableAdaptiveSubscriptions(roomIdArg: Dynamic, promise: Promise) {
    val roomId = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "enableAdaptiveSubscriptions", "roomId", "a string")
    launchRoom(roomId, promise) { enableAdaptiveSubscriptions(it); null }
  }

  @ReactMethod
  fun enableCam(roomIdArg: Dynamic, webcam: Dynamic, promise: Promise) {
    val roomId = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "enableCam", "roomId", "a string")
    val arg = mediaArgumentOf(webcam)
    // EnableCamAction receives the parsed argument and this module, and is invoked with the room
    // inside launchRoom's coroutine.
    launchRoom(roomId, promise) { room -> EnableCamAction(arg, this)(room) }
  }

  /**
   * Must match NAME so JS finds the module under "VideoSDKRoom".
   */
  override fun getName(): String = NAME

  /**
   * A throw while reading buildId, or a null value, resolves "unknown" instead of rejecting.
   */
  @ReactMethod fun getBuildId(promise: Promise) = runCatching { VideoSDK.buildId }.let {
    promise.resolve(it.getOrNull() ?: "unknown")
  }

  @ReactMethod
  @Throws(JSONException::class)
  fun getAppliedVideoConfig(roomIdArg: Dynamic, promise: Promise) {
    val id = roomIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "getAppliedVideoConfig", "roomId", "a string")
    val room = roomOrReject(id, promise) ?: return
    // Resolves null when the room has no applied video config.
    promise.resolve(room.appliedVideoConfig?.let { jsonToMap(it) })
  }

  @ReactMethod
  fun getAppliedVideoEffectsConfig(promise: Promise) {
    try {
      // The SDK returns the applied effects as JSON, which is converted to a JS object.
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
            // facingMode here is the enum name unchanged, while getSelectedVideoDevice sends it
            // lowercased.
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

  @ReactMethod
  fun getSelectedVideoDevice(promise: Promise) {
    // The selected device is read on the UI thread, and fetchSelectedVideoDevice settles the
    // promise there.
    UiThreadUtil.runOnUiThread { fetchSelectedVideoDevice(promise) }
  }

  @ReactMethod
  fun getSelectedAudioDevice(promise: Promise) {
    UiThreadUtil.runOnUiThread { fetchSelectedAudioDevice(promise) }
  }

  // Each forwarded SDK log line reaches JS as a logMessage event.
  @ReactMethod
  fun enableLogForwarding(promise: Promise) {
    // Resolves with whatever enableLogForwarding returns. Forwarded lines reach JS through
    // LogForwardingCallback.
    promise.resolve(VideoSDK.enableLogForwarding(LogForwardingCallback(this)))
  }

  override fun invalidate() {
    // Removed first, so no activity result can reach the module once teardown starts.
    reactCtx.removeActivityEventListener(screenShareResultListener)
    // The teardown task is handed to the UI thread through UiThreadUtil.
    UiThreadUtil.runOnUiThread(InvalidateTask(this))
    super.invalidate()
  }

  // --- Room + participant commands ----------------------------------------
  @ReactMethod fun join(roomIdArg: Dynamic, promise: Promise) {
    val id = roomIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "join", "roomId", "a string")
    // join, leave, end and muteMic each run an action object invoked with the room in launchRoom's
    // coroutine, and its return value resolves the promise.
    launchRoom(id, promise) { JoinAction()(it) }
  }

  @ReactMethod fun leave(roomIdArg: Dynamic, promise: Promise) {
    val id = roomIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "leave", "roomId", "a string")
    launchRoom(id, promise) { LeaveAction()(it) }
  }

  @ReactMethod fun end(roomIdArg: Dynamic, promise: Promise) {
    val id = roomIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "end", "roomId", "a string")
    launchRoom(id, promise) { EndAction()(it) }
  }

  @ReactMethod fun muteMic(roomIdArg: Dynamic, promise: Promise) {
    val id = roomIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "muteMic", "roomId", "a string")
    launchRoom(id, promise) { MuteMicAction()(it) }
  }

  @ReactMethod
  fun enableParticipantCam(roomIdArg: Dynamic, participantIdArg: Dynamic, promise: Promise) {
    val roomId = roomIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "enableParticipantCam", "roomId", "a string")
    val participantId = participantIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "enableParticipantCam", "participantId", "a string")
    launchParticipant(roomId, participantId, promise) { EnableParticipantCamAction()(it) }
  }

  @ReactMethod
  fun enableParticipantMic(roomIdArg: Dynamic, participantIdArg: Dynamic, promise: Promise) {
    val roomId = roomIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "enableParticipantMic", "roomId", "a string")
    val participantId = participantIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "enableParticipantMic", "participantId", "a string")
    launchParticipant(roomId, participantId, promise) { EnableParticipantMicAction()(it) }
  }

  @ReactMethod fun enableScreenShare(roomIdArg: Dynamic, screenShare: Dynamic, promise: Promise) {
    val id = roomIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "enableScreenShare", "roomId", "a string")
    val argument = mediaArgumentOf(screenShare)

    // A registered trackId skips the permission prompt and shares that track directly.
    argument.trackId?.let { trackId ->
      val track = BridgeRegistry.customTrack(trackId)
        ?: return rejectTyped(promise, staleTrack(video = true))
      // This return inside let leaves enableScreenShare, so the permission path below does not
      // run.
      return launchRoom(id, promise) { EnableScreenShareAction(track)(it) }
    }

    // Defaults when options are absent: encoderConfig null, multiStream false, withAudio true.
    val encoderConfig = argument.trackOptions?.optString("encoderConfig")
    val multiStream = argument.trackOptions?.optBoolean("multiStream", false) ?: false
    val withAudio = argument.trackOptions?.optBoolean("withAudio", true) ?: true

    val activity = reactCtx.currentActivity
    if (activity == null) {
      rejectTyped(promise, invalidParameter("No current Activity"))
      return
    }

    // forTrack is false and roomId is set, so the permission result is applied to this room's
    // share rather than to a standalone track.
    pendingScreenShare =
      PendingScreenShare(id, promise, encoderConfig, multiStream, withAudio, false)

    // The permission result reaches screenShareResultListener, which enables the share. If
    // initiation fails, the pending state is cleared so a stale PendingScreenShare can't misroute
    // the next permission result.
    UiThreadUtil.runOnUiThread(RoomTask(activity, this, promise, 1))
  }

  // --- streams ---------------------------------------------------------------
  @ReactMethod fun pauseAllStreams(roomIdArg: Dynamic, kindArg: Dynamic, promise: Promise) {
    val id = roomIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "pauseAllStreams", "roomId", "a string")
    // Traces: "video" passes; "ALL", "" and null pass and mean every kind; 5 rejects as "a string
    // or null"; "screen" rejects as an unknown kind.
    if (!kindArg.isAbsent() && kindArg.stringOrNull() == null) {
      rejectInvalidArg(promise, "pauseAllStreams", "kind", "a string or null")
      return
    }
    val value = kindArg.stringOrNull()
    if (!isAllKinds(value) && streamKindOf(value) == null) {
      rejectInvalidArg(
        promise, "pauseAllStreams", "kind", "one of audio, video, share, all, or null"
      )
      return
    }
    // streamKindOf gives null for the "all" spellings, and pauseAllStreams receives that null as
    // every kind.
    launchRoom(id, promise) { it.pauseAllStreams(streamKindOf(value)) }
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
    launchParticipant(roomId, participantId, promise) {
      // streamOf throws for an unknown stream id, and launchParticipant turns that into a
      // rejection.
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
      // Each stats getter's JSON is converted to an array by resolveStats. Transport stats below
      // are a single map and go through resolveStatsMap instead.
      videoStatsOf(it)
    }
  }

  @ReactMethod
  fun getAudioStats(roomIdArg: Dynamic, participantIdArg: Dynamic, promise: Promise) {
    val roomId = roomIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "getAudioStats", "roomId", "a string")
    val participantId = participantIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "getAudioStats", "participantId", "a string")
    resolveStats(roomId, participantId, promise) {
      audioStatsOf(it)
    }
  }

  @ReactMethod
  fun getShareStats(roomIdArg: Dynamic, participantIdArg: Dynamic, promise: Promise) {
    val roomId = roomIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "getShareStats", "roomId", "a string")
    val participantId = participantIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "getShareStats", "participantId", "a string")
    resolveStats(roomId, participantId, promise) {
      shareStatsOf(it)
    }
  }

  @ReactMethod
  fun getShareAudioStats(roomIdArg: Dynamic, participantIdArg: Dynamic, promise: Promise) {
    val roomId = roomIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "getShareAudioStats", "roomId", "a string")
    val participantId = participantIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "getShareAudioStats", "participantId", "a string")
    resolveStats(roomId, participantId, promise) {
      shareAudioStatsOf(it)
    }
  }

  @ReactMethod
  fun getTransportStats(roomIdArg: Dynamic, participantIdArg: Dynamic, promise: Promise) {
    val roomId = roomIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "getTransportStats", "roomId", "a string")
    val participantId = participantIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "getTransportStats", "participantId", "a string")
    resolveStatsMap(roomId, participantId, promise) {
      transportStatsOf(it)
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
    // The url and token go to FetchBase64FileAction, and its result resolves the promise.
    launchRoom(id, promise) { FetchBase64FileAction(mediaUrl, authToken)(it) }
  }

  @ReactMethod
  fun pin(roomIdArg: Dynamic, participantIdArg: Dynamic, typeArg: Dynamic, promise: Promise) {
    val roomId = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "pin", "roomId", "a string")
    val participantId = participantIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "pin", "participantId", "a string")
    // Accept an absent, string, or null 'type'.
    if (!typeArg.isAbsent() && typeArg.stringOrNull() == null) {
      return rejectInvalidArg(promise, "pin", "type", "a string or null")
    }
    val typeValue = typeArg.stringOrNull()
    // pinTypeOf turns a null or unknown type into SHARE_AND_CAM.
    launchParticipant(roomId, participantId, promise) { target ->
      target.pin(pinTypeOf(typeValue))
    }
  }

  // MARK: VideoSDK

  @ReactMethod
  fun publishFramingSubject(cx: Double, cy: Double, width: Double, height: Double, promise: Promise) {
    try {
      // JS numbers arrive as doubles and are narrowed to Float for the SDK.
      VideoSDK.publishFramingSubject(cx.toFloat(), cy.toFloat(), width.toFloat(), height.toFloat())
      promise.resolve(null)
    } catch (error: Throwable) {
      rejectTyped(promise, error)
    }
  }

  // MARK: Pub-Sub

  @ReactMethod
  fun pubsubPublish(roomIdArg: Dynamic, topicArg: Dynamic, messageArg: Dynamic, optionsArg: Dynamic, promise: Promise) {
    val roomIdString = roomIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "pubsubPublish", "roomId", "a string")
    val topicString = topicArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "pubsubPublish", "topic", "a string")
    val messageString = messageArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "pubsubPublish", "message", "a string")
    // The options argument may be omitted; a present-but-wrongly-typed value is rejected.
    val options = optionsArg.mapOrNull()
    if (options == null && !optionsArg.isAbsent()) {
      return rejectInvalidArg(promise, "pubsubPublish", "options", "an object or null")
    }
    // A payload that is present and non-null must be a map.
    if (options != null && options.hasValue("payload") &&
      options.getType("payload") != ReadableType.Map
    ) {
      return rejectInvalidArg(promise, "pubsubPublish", "options.payload", "an object or null")
    }
    // Looked up synchronously, so an unknown room rejects before the coroutine starts.
    val room = roomOrReject(roomIdString, promise) ?: return
    // A missing options argument publishes with the defaults; pubsubPublish settles the promise.
    bridgeScope.launch { pubsubPublish(options, room, topicString, messageString, promise) }
  }

  @ReactMethod
  fun pubsubSubscribe(roomIdArg: Dynamic, topicArg: Dynamic, optionsArg: Dynamic, promise: Promise) {
    val roomIdString = roomIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "pubsubSubscribe", "roomId", "a string")
    val topicString = topicArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "pubsubSubscribe", "topic", "a string")
    val options = optionsArg.mapOrNull()
    if (options == null && !optionsArg.isAbsent()) {
      return rejectInvalidArg(promise, "pubsubSubscribe", "options", "an object or null")
    }
    val room = roomOrReject(roomIdString, promise) ?: return
    // This map is keyed by room and topic, so a topic already subscribed in this room resolves
    // here without subscribing again.
    if (pubSubListeners.containsKey(roomIdString to topicString)) {
      promise.resolve(null)
      return
    }
    // Forwards live messages, batches, history and drops on this topic to JS. Each event carries
    // roomId and topic, so JS can tell apart the same topic arriving from different rooms.
    val listener = PubSubSubscribeListener(this, roomIdString, topicString)
    // pubsubSubscribe receives the options, the room, the topic and this listener, and settles the
    // promise.
    bridgeScope.launch { pubsubSubscribe(options, room, topicString, listener, promise) }
  }

  @ReactMethod
  fun pubsubUnsubscribe(roomIdArg: Dynamic, topicArg: Dynamic, promise: Promise) {
    val roomIdString = roomIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "pubsubUnsubscribe", "roomId", "a string")
    val topicString = topicArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "pubsubUnsubscribe", "topic", "a string")
    val room = BridgeRegistry.rooms[roomIdString]
    // The entry is removed before launching, so a second unsubscribe for the same room and topic
    // resolves at once.
    val listener = pubSubListeners.remove(roomIdString to topicString)
    if (room == null || listener == null) {
      // Nothing to detach — unsubscribe stays idempotent rather than rejecting.
      promise.resolve(null)
      return
    }
    bridgeScope.launch { pubsubUnsubscribe(room, topicString, listener, promise) }
  }

  // MARK: Resource management

  @ReactMethod
  fun release(roomIdArg: Dynamic, handleArg: Dynamic, promise: Promise) {
    val roomIdString = roomIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "release", "roomId", "a string")
    // An absent or null handle releases the room whatever its handle. Any other non-string handle
    // is rejected before anything is released.
    if (!handleArg.isAbsent() && handleArg.stringOrNull() == null) {
      return rejectInvalidArg(promise, "release", "handle", "a string or null")
    }
    // Null when absent or JS null, which finishRelease treats as releasing whatever is registered
    // under the id.
    val handleString = handleArg.stringOrNull()
    // Release runs on the UI thread. The handle is the one createRoom returned: a release
    // carrying a handle of an earlier room under this id is ignored.
    UiThreadUtil.runOnUiThread {
      try {
        // finishRelease settles the promise itself. This catch covers a throw that escapes it.
        finishRelease(roomIdString, handleString, promise)
      } catch (error: Throwable) {
        rejectTyped(promise, error)
      }
    }
  }

  @ReactMethod
  fun releaseTrack(trackIdArg: Dynamic, promise: Promise) {
    // An absent or null trackId is allowed, and any other non-string value rejects.
    if (!trackIdArg.isAbsent() && trackIdArg.stringOrNull() == null) {
      return rejectInvalidArg(promise, "releaseTrack", "trackId", "a string or null")
    }
    // A null trackId is a no-op.
    val trackIdString = trackIdArg.stringOrNull()
    // The promise always resolves, whether trackId was null or had no registered track. A
    // registered track is unregistered and stopped.
    bridgeScope.launch {
      // releaseTrack receives the id and settles the promise.
      if (trackIdString != null) releaseTrack(trackIdString, promise) else promise.resolve(null)
    }
  }

  @ReactMethod
  fun removeKeyProvider(promise: Promise) {
    try {
      // Synchronous: resolves right after the SDK removes its key provider, and a throw rejects
      // through rejectTyped.
      VideoSDK.removeKeyProvider()
      promise.resolve(null)
    } catch (error: Throwable) {
      rejectTyped(promise, error)
    }
  }

  // Required by the NativeEventEmitter contract; nothing is tracked natively.
  @ReactMethod
  fun removeListeners(count: Int) {}

  @ReactMethod
  fun removeParticipant(roomIdArg: Dynamic, participantIdArg: Dynamic, promise: Promise) {
    val roomId = roomIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "removeParticipant", "roomId", "a string")
    val participantId = participantIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "removeParticipant", "participantId", "a string")
    // removeParticipant receives the target found by launchParticipant, and its result resolves
    // the promise.
    launchParticipant(roomId, participantId, promise) { target -> removeParticipant(target) }
  }

  @ReactMethod
  fun removeVideoProcessor(roomIdArg: Dynamic, promise: Promise) {
    val roomId = roomIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "removeVideoProcessor", "roomId", "a string")
    // removeVideoProcessor receives the room, and its result resolves the promise.
    launchRoom(roomId, promise) { target -> removeVideoProcessor(target) }
  }

  // MARK: Permissions, relay, entry

  @ReactMethod
  fun requestMediaRelay(
    roomIdArg: Dynamic,
    destinationRoomIdArg: Dynamic,
    tokenArg: Dynamic,
    userKindsArg: Dynamic,
    promise: Promise,
  ) {
    val roomId = roomIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "requestMediaRelay", "roomId", "a string")
    val destination = destinationRoomIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "requestMediaRelay", "destinationRoomId", "a string")
    // Accept an absent, string, or null 'token'.
    if (!tokenArg.isAbsent() && tokenArg.stringOrNull() == null) {
      return rejectInvalidArg(promise, "requestMediaRelay", "token", "a string or null")
    }
    val tokenValue = tokenArg.stringOrNull()
    // Accept an absent, array, or null 'userKinds'.
    if (!userKindsArg.isAbsent() && userKindsArg.arrayOrNull() == null) {
      return rejectInvalidArg(promise, "requestMediaRelay", "userKinds", "an array or null")
    }
    // Null when absent or JS null, so requestMediaRelayBody relays every kind. Otherwise the array
    // is passed on as given.
    val kinds = userKindsArg.arrayOrNull()
    // The kind names are mapped to stream kinds; a null userKinds relays every kind.
    launchRoom(roomId, promise) { target ->
      requestMediaRelayBody(target, kinds, destination, tokenValue)
    }
  }

  @ReactMethod
  fun respondEntry(roomIdArg: Dynamic, participantIdArg: Dynamic, decisionArg: Dynamic, promise: Promise) {
    // roomId is only type-checked, because pending requests are keyed by participant id, not by
    // room.
    if (roomIdArg.stringOrNull() == null) {
      return rejectInvalidArg(promise, "respondEntry", "roomId", "a string")
    }
    val participantId = participantIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "respondEntry", "participantId", "a string")
    val decisionValue = decisionArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "respondEntry", "decision", "a string")
    val entryDecision = entryDecisionOf(decisionValue)
      ?: return rejectInvalidArg(promise, "respondEntry", "decision", "either allowed or denied")
    // Removed before dispatch, so a second response for the same participant rejects with "No
    // pending entry request".
    val callback = entryRequests.remove(participantId)
      ?: return rejectTyped(promise, invalidParameter("No pending entry request for $participantId"))
    // DispatchRunnable carries the decision, the callback pair and the promise to the UI thread.
    UiThreadUtil.runOnUiThread(DispatchRunnable(entryDecision, callback, promise, 21))
  }

  @ReactMethod
  fun respondMediaRelayRequest(roomIdArg: Dynamic, relayRoomIdArg: Dynamic, acceptArg: Dynamic, promise: Promise) {
    if (roomIdArg.stringOrNull() == null) {
      return rejectInvalidArg(promise, "respondMediaRelayRequest", "roomId", "a string")
    }
    val relayRoomId = relayRoomIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "respondMediaRelayRequest", "relayRoomId", "a string")
    val acceptValue = acceptArg.booleanOrNull()
      ?: return rejectInvalidArg(promise, "respondMediaRelayRequest", "accept", "a boolean")
    // Relay requests are keyed by the relay room id and removed before dispatch, so each request
    // is answered at most once.
    val callback = relayRequests.remove(relayRoomId)
      ?: return rejectTyped(promise, invalidParameter("No pending relay request for $relayRoomId"))
    UiThreadUtil.runOnUiThread { applyMediaRelayResponse(acceptValue, callback, promise) }
  }

  @ReactMethod
  fun respondMicRequest(roomIdArg: Dynamic, participantIdArg: Dynamic, acceptArg: Dynamic, promise: Promise) {
    if (roomIdArg.stringOrNull() == null) {
      return rejectInvalidArg(promise, "respondMicRequest", "roomId", "a string")
    }
    val participantId = participantIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "respondMicRequest", "participantId", "a string")
    val acceptValue = acceptArg.booleanOrNull()
      ?: return rejectInvalidArg(promise, "respondMicRequest", "accept", "a boolean")
    val listener = micRequests.remove(participantId)
      ?: return rejectTyped(promise, invalidParameter("No pending mic request for $participantId"))
    UiThreadUtil.runOnUiThread { applyMicResponse(acceptValue, listener, promise) }
  }

  @ReactMethod
  fun respondWebcamRequest(roomIdArg: Dynamic, participantIdArg: Dynamic, acceptArg: Dynamic, promise: Promise) {
    if (roomIdArg.stringOrNull() == null) {
      return rejectInvalidArg(promise, "respondWebcamRequest", "roomId", "a string")
    }
    val participantId = participantIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "respondWebcamRequest", "participantId", "a string")
    val acceptValue = acceptArg.booleanOrNull()
      ?: return rejectInvalidArg(promise, "respondWebcamRequest", "accept", "a boolean")
    val listener = webcamRequests.remove(participantId)
      ?: return rejectTyped(promise, invalidParameter("No pending webcam request for $participantId"))
    UiThreadUtil.runOnUiThread { applyWebcamResponse(acceptValue, listener, promise) }
  }

  // MARK: Streams

  @ReactMethod
  fun resumeAllStreams(roomIdArg: Dynamic, kindArg: Dynamic, promise: Promise) {
    val roomId = roomIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "resumeAllStreams", "roomId", "a string")
    // Accept an absent, string, or null 'kind'.
    if (!kindArg.isAbsent() && kindArg.stringOrNull() == null) {
      return rejectInvalidArg(promise, "resumeAllStreams", "kind", "a string or null")
    }
    val kindValue = kindArg.stringOrNull()
    // The kind must name a stream kind or mean all of them.
    if (!isAllKinds(kindValue) && streamKindOf(kindValue) == null) {
      return rejectInvalidArg(promise, "resumeAllStreams", "kind", "one of audio, video, share, all, or null")
    }
    // streamKindOf gives null for every "all" spelling, which resumeAllStreams receives as every
    // kind.
    launchRoom(roomId, promise) { target -> target.resumeAllStreams(streamKindOf(kindValue)) }
  }

  @ReactMethod
  fun resumeStream(roomIdArg: Dynamic, participantIdArg: Dynamic, streamIdArg: Dynamic, promise: Promise) {
    val roomId = roomIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "resumeStream", "roomId", "a string")
    val participantId = participantIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "resumeStream", "participantId", "a string")
    val streamId = streamIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "resumeStream", "streamId", "a string")
    launchParticipant(roomId, participantId, promise) { target ->
      streamOf(target, streamId, "resumed").resume()
    }
  }

  @ReactMethod
  fun runPreCallTest(testIdArg: Dynamic, optionsArg: Dynamic, promise: Promise) {
    val testId = testIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "runPreCallTest", "testId", "a string")
    val options = optionsArg.mapOrNull()
      ?: return rejectInvalidArg(promise, "runPreCallTest", "options", "an object")

    val videoMap = options.optMap("videoTrack")
    val audioMap = options.optMap("audioTrack")
    // videoMap?.optString gives null when the map or its trackId is missing. The checks below
    // reject only when a map was given but no registered track came back.
    val videoTrack = BridgeRegistry.customTrack(videoMap?.optString("trackId"))
    val audioTrack = BridgeRegistry.customTrack(audioMap?.optString("trackId"))

    // A supplied track handle must resolve to a registered track.
    if (videoMap != null && videoTrack == null) return rejectInvalidTestTrack(promise, video = true)
    if (audioMap != null && audioTrack == null) return rejectInvalidTestTrack(promise, video = false)

    // The options converter may throw on malformed input.
    val prepared = try {
      // Options are converted before launching, so malformed input rejects without starting the
      // SDK.
      preCallTestOptions(options, videoTrack, audioTrack)
    } catch (e: Throwable) {
      return rejectTyped(promise, e)
    }

    bridgeScope.launch {
      try {
        // The SDK is initialized before the test, so a test can run before any room exists.
        VideoSDK.initialize(reactCtx.applicationContext)

        // Each network-quality sample is forwarded to JS as it arrives.
        val result = VideoSDK.runPreCallTest(prepared) { stats ->
          Arguments.createMap().apply {
            putString("testId", testId)
            // The stats map becomes a JSON object entry by entry, so values holding spaces,
            // commas or colons arrive intact.
            putMap("stats", jsonToMap(JSONObject(stats)))
          }.also { emit("preCallStatsChange", it) }
        }
        // preCallResultPayload may throw JSONException, and the last catch turns that into a
        // rejection.
        promise.resolve(preCallResultPayload(result))
      } catch (e: PreCallTestException) {
        // Reject with the exception's own test code.
        promise.reject(e.code, e.message ?: "")
      } catch (e: Throwable) {
        rejectTyped(promise, e)
      }
    }
  }

  @ReactMethod
  fun send(roomIdArg: Dynamic, messageArg: Dynamic, reliableArg: Dynamic, promise: Promise) {
    val roomId = roomIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "send", "roomId", "a string")
    val message = messageArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "send", "message", "a string")
    val reliable = reliableArg.booleanOrNull()
      ?: return rejectInvalidArg(promise, "send", "reliable", "a boolean")
    // SendMessageAction is the block launchRoom runs with the room, and its return value resolves
    // the promise.
    launchRoom(roomId, promise, SendMessageAction(message, reliable))
  }

  @ReactMethod
  fun sendBinary(roomIdArg: Dynamic, dataArg: Dynamic, reliableArg: Dynamic, promise: Promise) {
    val roomId = roomIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "sendBinary", "roomId", "a string")
    // The array is handed to SendBinaryAction unchanged. Its element types are not checked here.
    val data = dataArg.arrayOrNull()
      ?: return rejectInvalidArg(promise, "sendBinary", "data", "an array")
    val reliable = reliableArg.booleanOrNull()
      ?: return rejectInvalidArg(promise, "sendBinary", "reliable", "a boolean")
    launchRoom(roomId, promise, SendBinaryAction(data, reliable))
  }

  @ReactMethod
  fun setE2EEParticipantKey(participantIdArg: Dynamic, keyArg: Dynamic, promise: Promise) {
    val participantId = participantIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "setE2EEParticipantKey", "participantId", "a string")
    if (!keyArg.isAbsent() && keyArg.stringOrNull() == null) {
      return rejectInvalidArg(promise, "setE2EEParticipantKey", "key", "a string or null")
    }
    try {
      // A null key is passed through to the SDK as null.
      VideoSDK.setParticipantKey(participantId, keyArg.stringOrNull())
      promise.resolve(null)
    } catch (t: Throwable) { rejectTyped(promise, t) }
  }

  @ReactMethod
  fun setKeyProvider(sharedKeyArg: Dynamic, participantKeysArg: Dynamic, promise: Promise) {
    if (!sharedKeyArg.isAbsent() && sharedKeyArg.stringOrNull() == null) {
      return rejectInvalidArg(promise, "setKeyProvider", "sharedKey", "a string or null")
    }
    val sharedKey = sharedKeyArg.stringOrNull()
    val participantKeys = participantKeysArg.mapOrNull()
    if (participantKeys == null && !participantKeysArg.isAbsent()) {
      return rejectInvalidArg(promise, "setKeyProvider", "participantKeys", "an object or null")
    }
    try {
      // The provider is installed before any participant keys are set, and sharedKey is applied
      // only when given.
      val provider = BaseKeyProvider()
      sharedKey?.let { provider.setSharedKey(it) }
      VideoSDK.setKeyProvider(provider)
      participantKeys?.let {
        val iterator = it.keySetIterator()
        while (iterator.hasNextKey()) {
          val key = iterator.nextKey()
          // Each entry of participantKeys sets a key for the participant id named by that entry's
          // key.
          VideoSDK.setParticipantKey(key, it.getString(key))
        }
      }
      promise.resolve(null)
    } catch (t: Throwable) { rejectTyped(promise, t) }
  }

  @ReactMethod
  fun setLogLevel(levelArg: Dynamic, promise: Promise) {
    val raw = levelArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "setLogLevel", "level", "a string")
    try {
      // The name is uppercased, so a lowercase spelling of an entry name matches. valueOf throws
      // IllegalArgumentException for an unknown name, which rejects with the unexpected-bridge
      // code.
      val level = LogLevel.valueOf(raw.uppercase(Locale.ROOT))
      VideoSDK.setLogLevel(level)
      promise.resolve(null)
    } catch (t: Throwable) { rejectTyped(promise, t) }
  }

  @ReactMethod
  fun setQuality(
    roomIdArg: Dynamic,
    participantIdArg: Dynamic,
    qualityArg: Dynamic,
    promise: Promise,
  ) {
    val roomId = roomIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "setQuality", "roomId", "a string")
    val participantId = participantIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "setQuality", "participantId", "a string")
    val quality = qualityArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "setQuality", "quality", "a string")
    // An unknown name rejects with QUALITY_NAMES in the message before the room is touched.
    val resolved = videoQualityOf(quality)
      ?: return rejectInvalidArg(promise, "setQuality", "quality", QUALITY_NAMES)
    // SetQualityAction carries the resolved quality and runs with the participant that
    // launchParticipant found.
    launchParticipant(roomId, participantId, promise, SetQualityAction(resolved))
  }

  @ReactMethod
  fun setScreenFlash(enabled: Boolean?, promise: Promise) {
    // The flash overlay is installed on the current Activity's window, which may only be changed
    // on the UI thread. With no current activity the call still resolves, but nothing is shown.
    UiThreadUtil.runOnUiThread(DispatchRunnable(enabled, this, promise, 22))
  }

  @ReactMethod
  fun setScreenShareQuality(
    roomIdArg: Dynamic,
    participantIdArg: Dynamic,
    qualityArg: Dynamic,
    promise: Promise,
  ) {
    val roomId = roomIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "setScreenShareQuality", "roomId", "a string")
    val participantId = participantIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "setScreenShareQuality", "participantId", "a string")
    val quality = qualityArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "setScreenShareQuality", "quality", "a string")
    val resolved = videoQualityOf(quality)
      ?: return rejectInvalidArg(promise, "setScreenShareQuality", "quality", QUALITY_NAMES)
    launchParticipant(roomId, participantId, promise, SetScreenShareQualityAction(resolved))
  }

  @ReactMethod
  fun setSdkInfo(nameArg: Dynamic, versionArg: Dynamic, promise: Promise) {
    val name = nameArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "setSdkInfo", "name", "a string")
    val version = versionArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "setSdkInfo", "version", "a string")
    try {
      // Synchronous: resolves right after the SDK records the name and version.
      VideoSDK.setSdkInfo(name, version)
      promise.resolve(null)
    } catch (t: Throwable) { rejectTyped(promise, t) }
  }

  @ReactMethod
  fun setVideoEffects(configArg: Dynamic, promise: Promise) {
    val config = configArg.mapOrNull()
      ?: return rejectInvalidArg(promise, "setVideoEffects", "config", "an object")
    try {
      // effectsConfig throws VideoSDKException for a wrongly typed field. That reaches the last
      // catch and rejects with the exception's own code and message.
      val result = VideoSDK.setVideoEffects(effectsConfig(config))
      promise.resolve(jsonToMap(result))
    } catch (e: UnexpectedNativeTypeException) {
      // Typed map getters throw on a wrong field type.
      rejectTyped(promise, invalidParameter("setVideoEffects: a config field has the wrong type (${e.message})."))
    } catch (e: ClassCastException) {
      // A cast failure during conversion is reported under the invalid-parameter code, the same
      // way as a typed-getter failure.
      rejectTyped(promise, invalidParameter("setVideoEffects: a config field has the wrong type (${e.message})."))
    } catch (t: Throwable) { rejectTyped(promise, t) }
  }

  @ReactMethod
  fun setViewPort(
    roomIdArg: Dynamic,
    participantIdArg: Dynamic,
    widthArg: Dynamic,
    heightArg: Dynamic,
    promise: Promise,
  ) {
    val roomId = roomIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "setViewPort", "roomId", "a string")
    val participantId = participantIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "setViewPort", "participantId", "a string")
    val width = widthArg.intOrNull()
      ?: return rejectInvalidArg(promise, "setViewPort", "width", "a number")
    val height = heightArg.intOrNull()
      ?: return rejectInvalidArg(promise, "setViewPort", "height", "a number")
    // Width and height went through intOrNull, so fractional sizes arrive truncated, e.g. 320.7
    // becomes 320.
    launchParticipant(roomId, participantId, promise, SetViewPortAction(width, height))
  }

  @ReactMethod
  fun setWebcamQuality(roomIdArg: Dynamic, qualityArg: Dynamic, promise: Promise) {
    val roomId = roomIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "setWebcamQuality", "roomId", "a string")
    val quality = qualityArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "setWebcamQuality", "quality", "a string")
    // Unknown names reject with QUALITY_NAMES before the room is touched, as in setQuality.
    val resolved = videoQualityOf(quality)
      ?: return rejectInvalidArg(promise, "setWebcamQuality", "quality", QUALITY_NAMES)
    launchRoom(roomId, promise, SetWebcamQualityAction(resolved))
  }

  @ReactMethod
  fun startHLS(roomIdArg: Dynamic, optionsArg: Dynamic, promise: Promise) {
    val roomId = roomIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "startHLS", "roomId", "a string")
    val options = optionsArg.mapOrNull()
    if (options == null && !optionsArg.isAbsent()) {
      return rejectInvalidArg(promise, "startHLS", "options", "an object or null")
    }
    // Without options both configs are null. With options, only the "config" and "transcription"
    // entries that are present are converted.
    launchRoom(roomId, promise) { room ->
      room.startHLS(
        hlsConfigOf(options?.toJson("config")),
        postTranscriptionOf(options?.getMap("transcription")),
      )
    }
  }

  @ReactMethod
  fun startLivestream(
    roomIdArg: Dynamic,
    outputsArg: Dynamic,
    optionsArg: Dynamic,
    promise: Promise,
  ) {
    val roomId = roomIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "startLivestream", "roomId", "a string")
    val outputs = outputsArg.arrayOrNull()
      ?: return rejectInvalidArg(promise, "startLivestream", "outputs", "an array")
    val options = optionsArg.mapOrNull()
    if (options == null && !optionsArg.isAbsent()) {
      return rejectInvalidArg(promise, "startLivestream", "options", "an object or null")
    }
    // Each output is a {url, streamKey} map; the config comes from the options' `config` entry.
    launchRoom(roomId, promise, StartLivestreamAction(outputs, this, options))
  }

  @ReactMethod
  fun startRecording(roomIdArg: Dynamic, optionsArg: Dynamic, promise: Promise) {
    val roomId = roomIdArg.stringOrNull()
      ?: return rejectInvalidArg(promise, "startRecording", "roomId", "a string")
    val options = optionsArg.mapOrNull()
    if (options == null && !optionsArg.isAbsent()) {
      return rejectInvalidArg(promise, "startRecording", "options", "an object or null")
    }
    // webhookUrl, awsDirPath, the `config` entry and the `transcription` map come from the
    // options.
    launchRoom(roomId, promise, StartRecordingAction(options, this))
  }

  @ReactMethod
  fun startTranscription(roomIdArg: Dynamic, optionsArg: Dynamic, promise: Promise) {
    val id = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "startTranscription", "roomId", "a string")
    val opts = optionsArg.mapOrNull()
    // An absent options value is accepted and leaves opts null, so the transcription config then
    // holds null for webhookUrl, summary and modelConfig.
    if (opts == null && !optionsArg.isAbsent()) return rejectInvalidArg(promise, "startTranscription", "options", "an object or null")
    launchRoom(id, promise, StartTranscriptionAction(opts, this))
  }

  @ReactMethod
  fun startTranslation(roomIdArg: Dynamic, optionsArg: Dynamic, promise: Promise) {
    val id = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "startTranslation", "roomId", "a string")
    val opts = optionsArg.mapOrNull()
    if (opts == null && !optionsArg.isAbsent()) return rejectInvalidArg(promise, "startTranslation", "options", "an object or null")
    // startTranslation receives the room and the possibly null options, and its result resolves
    // the promise.
    launchRoom(id, promise) { room ->
      startTranslation(room, opts)
    }
  }

  /**
   * The start and stop commands below each pass the room, or the participant, to a helper whose
   * return value resolves the promise.
   */
  @ReactMethod
  fun startWhiteboard(roomIdArg: Dynamic, promise: Promise) {
    val id = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "startWhiteboard", "roomId", "a string")
    launchRoom(id, promise) { room ->
      startWhiteboard(room)
    }
  }

  @ReactMethod
  fun stopConsumingMicStreams(roomIdArg: Dynamic, participantIdArg: Dynamic, promise: Promise) {
    val rId = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "stopConsumingMicStreams", "roomId", "a string")
    val pId = participantIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "stopConsumingMicStreams", "participantId", "a string")
    launchParticipant(rId, pId, promise) { participant ->
      stopConsumingMicStreams(participant)
    }
  }

  @ReactMethod
  fun stopConsumingWebcamStreams(roomIdArg: Dynamic, participantIdArg: Dynamic, promise: Promise) {
    val rId = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "stopConsumingWebcamStreams", "roomId", "a string")
    val pId = participantIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "stopConsumingWebcamStreams", "participantId", "a string")
    launchParticipant(rId, pId, promise) { participant ->
      stopConsumingWebcamStreams(participant)
    }
  }

  @ReactMethod
  fun stopHLS(roomIdArg: Dynamic, promise: Promise) {
    val id = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "stopHLS", "roomId", "a string")
    launchRoom(id, promise) { room ->
      stopHLS(room)
    }
  }

  @ReactMethod
  fun stopLivestream(roomIdArg: Dynamic, promise: Promise) {
    val id = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "stopLivestream", "roomId", "a string")
    launchRoom(id, promise) { room ->
      stopLivestream(room)
    }
  }

  @ReactMethod
  fun stopMediaRelay(roomIdArg: Dynamic, destinationRoomIdArg: Dynamic, promise: Promise) {
    val id = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "stopMediaRelay", "roomId", "a string")
    val destId = destinationRoomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "stopMediaRelay", "destinationRoomId", "a string")
    launchRoom(id, promise) { room ->
      stopMediaRelay(room, destId)
    }
  }

  @ReactMethod
  fun stopPreCallTest(testIdArg: Dynamic, promise: Promise) {
    // Only the testId type is checked. The promise goes to stopPreCallTest, which settles it.
    testIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "stopPreCallTest", "testId", "a string")
    // Any Throwable from stopPreCallTest rejects with "audio/internal". When the exception has
    // no message, a fixed text is used instead.
    bridgeScope.launch {
      try {
        stopPreCallTest(promise)
      } catch (e: Throwable) {
        promise.reject("audio/internal", e.message ?: "precall test stop failed", e)
      }
    }
  }

  @ReactMethod
  fun stopRecording(roomIdArg: Dynamic, promise: Promise) {
    val id = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "stopRecording", "roomId", "a string")
    launchRoom(id, promise) { room ->
      stopRecording(room)
    }
  }

  @ReactMethod
  fun stopTranscription(roomIdArg: Dynamic, promise: Promise) {
    val id = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "stopTranscription", "roomId", "a string")
    launchRoom(id, promise) { room ->
      stopTranscription(room)
    }
  }

  @ReactMethod
  fun stopTranslation(roomIdArg: Dynamic, promise: Promise) {
    val id = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "stopTranslation", "roomId", "a string")
    launchRoom(id, promise) { room ->
      stopTranslation(room)
    }
  }

  @ReactMethod
  fun stopWhiteboard(roomIdArg: Dynamic, promise: Promise) {
    val id = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "stopWhiteboard", "roomId", "a string")
    launchRoom(id, promise) { room ->
      stopWhiteboard(room)
    }
  }

  @ReactMethod
  fun storeGet(roomIdArg: Dynamic, keyArg: Dynamic, promise: Promise) {
    val rId = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "storeGet", "roomId", "a string")
    val k = keyArg.stringOrNull() ?: return rejectInvalidArg(promise, "storeGet", "key", "a string")
    launchRoom(rId, promise) { room ->
      room.storeGet(k)
    }
  }

  @ReactMethod
  fun storeObserve(roomIdArg: Dynamic, keyArg: Dynamic, promise: Promise) {
    val rId = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "storeObserve", "roomId", "a string")
    val keyStr = keyArg.stringOrNull() ?: return rejectInvalidArg(promise, "storeObserve", "key", "a string")
    // The room is looked up synchronously, so an unknown room rejects before any listener is
    // created.
    val room = roomOrReject(rId, promise) ?: return
    // storeListeners is keyed by room and store key, so a key already observed in this room
    // resolves at once without a second listener.
    if (storeListeners.containsKey(rId to keyStr)) {
      promise.resolve(null)
      return
    }
    // The listener is bound to the room and key, so each storeChanged event names both.
    val listener = RoomStoreListener(this, rId, keyStr)
    // Registration and the map insert run together on the main thread. The promise resolves only
    // after the listener is attached.
    bridgeScope.launch {
      // Register the listener and store it in our map
      try {
        startObserving(room, keyStr, listener, promise)
      } catch (e: Throwable) { rejectTyped(promise, e) }
    }
  }

  @ReactMethod
  fun storeSet(roomIdArg: Dynamic, keyArg: Dynamic, valueArg: Dynamic, promise: Promise) {
    val rId = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "storeSet", "roomId", "a string")
    val k = keyArg.stringOrNull() ?: return rejectInvalidArg(promise, "storeSet", "key", "a string")
    // The value must be a string: the realtime store keeps string values only.
    val v = valueArg.stringOrNull() ?: return rejectInvalidArg(promise, "storeSet", "value", "a string")
    launchRoom(rId, promise) { room ->
      room.storeSet(k, v)
    }
  }

  @ReactMethod
  fun storeStopObserving(roomIdArg: Dynamic, keyArg: Dynamic, promise: Promise) {
    val rId = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "storeStopObserving", "roomId", "a string")
    val keyStr = keyArg.stringOrNull() ?: return rejectInvalidArg(promise, "storeStopObserving", "key", "a string")
    val room = BridgeRegistry.rooms[rId]
    // Removed before launching, so a repeated call resolves at once. When either the room or the
    // listener is missing, nothing is detached and the promise resolves.
    val listener = storeListeners.remove(rId to keyStr)
    if (room != null && listener != null) {
      bridgeScope.launch {
        // The same key and listener instance given to observe are passed back
        // here.
        try {
          stopObserving(room, keyStr, listener, promise)
        } catch (e: Throwable) { rejectTyped(promise, e) }
      }
    } else {
      promise.resolve(null)
    }
  }

  @ReactMethod
  fun switchTo(roomIdArg: Dynamic, targetRoomIdArg: Dynamic, tokenArg: Dynamic, promise: Promise) {
    val id = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "switchTo", "roomId", "a string")
    val targetId = targetRoomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "switchTo", "targetRoomId", "a string")
    if (!tokenArg.isAbsent() && tokenArg.stringOrNull() == null) return rejectInvalidArg(promise, "switchTo", "token", "a string or null")
    val tokenValue = tokenArg.stringOrNull()
    // A null token is passed through to switchRoomTo together with the target id.
    launchRoom(id, promise) { room ->
      room.switchRoomTo(tokenValue, targetId)
    }
  }

  @ReactMethod
  fun unmuteMic(roomIdArg: Dynamic, microphone: Dynamic, promise: Promise) {
    val rId = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "unmuteMic", "roomId", "a string")
    val mic = mediaArgumentOf(microphone)
    // The parsed microphone argument is passed whole to unmuteMicFor together with the room.
    launchRoom(rId, promise) { room ->
      unmuteMicFor(room, mic)
    }
  }

  @ReactMethod
  fun unpin(roomIdArg: Dynamic, participantIdArg: Dynamic, typeArg: Dynamic, promise: Promise) {
    val rId = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "unpin", "roomId", "a string")
    val pId = participantIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "unpin", "participantId", "a string")
    if (!typeArg.isAbsent() && typeArg.stringOrNull() == null) return rejectInvalidArg(promise, "unpin", "type", "a string or null")
    val typeValue = typeArg.stringOrNull()
    launchParticipant(rId, pId, promise) { participant ->
      val pinType = pinTypeOf(typeValue)
      participant.unpin(pinType)
    }
  }

  @ReactMethod
  fun uploadBase64File(
    roomIdArg: Dynamic,
    base64DataArg: Dynamic,
    tokenArg: Dynamic,
    fileNameArg: Dynamic,
    promise: Promise
  ) {
    val rId = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "uploadBase64File", "roomId", "a string")
    val data = base64DataArg.stringOrNull() ?: return rejectInvalidArg(promise, "uploadBase64File", "base64Data", "a string")
    val token = tokenArg.stringOrNull() ?: return rejectInvalidArg(promise, "uploadBase64File", "token", "a string")
    val name = fileNameArg.stringOrNull() ?: return rejectInvalidArg(promise, "uploadBase64File", "fileName", "a string")
    // All four strings are required. The upload result resolves the promise.
    launchRoom(rId, promise) { room ->
      room.uploadBase64FileFrom(data, token, name)
    }
  }

  // A screen-share request waiting for the permission result: for a new track (forTrack) or for
  // the share of roomId.
  data class PendingScreenShare(
    val roomId: String?,
    val promise: Promise,
    val encoderConfig: String?,
    val multiStream: Boolean,
    val withAudio: Boolean,
    val forTrack: Boolean,
  )
}
