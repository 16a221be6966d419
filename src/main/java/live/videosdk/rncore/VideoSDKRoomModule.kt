package live.videosdk.rncore

import android.app.Activity
import android.content.Intent
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Dynamic
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableMap
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import live.videosdk.rtc.android.CustomCameraTrackConfig
import live.videosdk.rtc.android.CustomStreamTrack
import live.videosdk.rtc.android.Participant
import live.videosdk.rtc.android.Stream
import live.videosdk.rtc.android.VideoCodec
import live.videosdk.rtc.android.VideoSDK
import live.videosdk.rtc.android.lib.BitrateMode
import live.videosdk.rtc.android.lib.VideoSDKError
import live.videosdk.rtc.android.lib.VideoSDKException
import live.videosdk.rtc.android.listeners.AudioDeviceChangeEvent
import live.videosdk.rtc.android.listeners.MicRequestListener
import live.videosdk.rtc.android.listeners.ParticipantEventListener
import live.videosdk.rtc.android.listeners.PubSubMessageListener
import live.videosdk.rtc.android.listeners.RealtimeStoreListener
import live.videosdk.rtc.android.listeners.WebcamRequestListener
import live.videosdk.rtc.android.mediaDevice.CameraDeviceInfo
import live.videosdk.rtc.android.model.ConfigLayout
import live.videosdk.rtc.android.model.ConfigLayoutGrid
import live.videosdk.rtc.android.model.ConfigLayoutPriority
import live.videosdk.rtc.android.model.ConfigMode
import live.videosdk.rtc.android.model.ConfigOrientation
import live.videosdk.rtc.android.model.ConfigQuality
import org.json.JSONObject
import unnamed.ModeChangeCallback
import unnamed.ModuleInfo

@ModuleInfo(name = VideoSDKRoomModule.NAME)
class VideoSDKRoomModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  companion object {
    const val NAME = "VideoSDKRoom"
    private const val TAG = "VideoSDKRN"
    private const val EVENT_PREFIX = "VideoSDKRoom_"
    /**
     * The request code that ties the screen-capture activity result back to this module.
     */
    private const val SCREEN_SHARE_REQUEST = 21316

    private const val RETIRE_LEAVE_TIMEOUT_MS = 5000L

    // Option keys that describe a locally created track.
    private val TRACK_OPTION_KEYS = setOf(
      "cameraId", "microphoneId", "encoderConfig", "facingMode", "multiStream",
      "withAudio", "bitrateMode", "maxLayer", "codec", "noiseConfig")

    private const val BRIDGE_UNEXPECTED = "ERROR_BRIDGE_UNEXPECTED"
  }

  internal val reactCtx: ReactApplicationContext = reactContext
  /**
   * A single thread runs stats tasks one at a time, in submission order.
   */
  private val statsExecutor: ExecutorService = Executors.newSingleThreadExecutor()
  // Handle id → roomId.
  internal val roomHandles = mutableMapOf<String, String>()

  // Pending remote requests, kept until they are accepted or rejected.
  internal val relayRequests = mutableMapOf<String,
    Pair<ModeChangeCallback, ModeChangeCallback>>()
  internal val micRequests = mutableMapOf<String, MicRequestListener>()
  internal val webcamRequests = mutableMapOf<String, WebcamRequestListener>()
  internal val entryRequests = mutableMapOf<String,
    Pair<ModeChangeCallback, ModeChangeCallback>>()

  // Reports the selected audio device and the available ones to JS.
  internal val audioDeviceListener = AudioDeviceChangeEvent { selectedDevice, devices ->
    val map = Arguments.createMap()
    // selectedDevice is always present in the payload, set to an explicit null when there is no
    // selection.
    if (selectedDevice != null) {
      map.putMap("selectedDevice", deviceMap(selectedDevice.label, selectedDevice.deviceId, "audioinput"))
    } else {
      map.putNull("selectedDevice")
    }
    val array = Arguments.createArray()
    for (device in devices) {
      array.pushMap(deviceMap(device.label, device.deviceId, "audioinput"))
    }
    map.putArray("devices", array)
    emit("audioDeviceChanged", map)
  }

  private val QUALITY_NAMES = "one of low, med, high, or s0t0-s2t2"

  /**
   * SupervisorJob keeps one failed launch from cancelling the scope and the other jobs in it.
   */
  private val bridgeScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
  private val storeListeners = mutableMapOf<String, RealtimeStoreListener>()

  private val screenShareResultListener = object : BaseActivityEventListener() {
    override fun onActivityResult(
      activity: Activity,
      requestCode: Int,
      resultCode: Int,
      data: Intent?,
    ) {
      // Results for other request codes belong to other callers and are left alone.
      if (requestCode != SCREEN_SHARE_REQUEST) return
      val pending = pendingScreenShare ?: return
      // Cleared before the promise is settled, so a repeated result with the same request code
      // finds nothing pending and returns, and each promise is settled at most once.
      pendingScreenShare = null
      val promise = pending.promise
      // A cancelled picker or a missing Intent both count as denial, because capture cannot start
      // without the Intent data.
      if (resultCode != Activity.RESULT_OK || data == null) {
        val error = VideoSDKError.ERROR_GET_DISPLAY_MEDIA_PERMISSION_DENIED
        rejectTyped(
          promise,
          VideoSDKException(error.code, error.name, "Screen capture permission was denied."),
        )
        return
      }
      // The suspend continuation runs on the main dispatcher. Any Throwable rejects the promise,
      // so the JS caller is never left waiting.
      bridgeScope.launch {
        try {
          screenShareResultSuspend(pending, data, promise)
        } catch (e: Throwable) {
          rejectTyped(promise, e)
        }
      }
    }
  }

  init {
    reactCtx.addActivityEventListener(screenShareResultListener)
  }

  internal val pubSubListeners = mutableMapOf<String, PubSubMessageListener>()

  private var pendingScreenShare: PendingScreenShare? = null
  private var screenFlashActivity: WeakReference<Activity>? = null

  private fun Dynamic?.arrayOrNull(): ReadableArray? {
    // An absent value or one of another type yields null rather than throwing.
    if (this == null || isAbsent()) return null
    return if (type == ReadableType.Array) asArray() else null
  }

  internal fun attachParticipant(roomId: String, participant: Participant) {
    participant.addEventListener(object : ParticipantEventListener() {
      override fun onStreamEnabled(stream: Stream) {
        val params = base(roomId)
        params.putString("participantId", participant.id)
        params.putString("kind", stream.kind)
        emit("streamEnabled", params)
      }

      override fun onStreamDisabled(stream: Stream) {
        val params = base(roomId)
        params.putString("participantId", participant.id)
        params.putString("kind", stream.kind)
        emit("streamDisabled", params)
      }
    })
  }

  // Event payload carrying the room id.
  internal fun base(roomId: String): WritableMap {
    val map = Arguments.createMap()
    map.putString("roomId", roomId)
    return map
  }

  private fun Dynamic?.booleanOrNull(): Boolean? {
    // An absent value or a non-boolean yields null rather than throwing.
    if (this == null || isAbsent()) return null
    return if (type == ReadableType.Boolean) asBoolean() else null
  }

  internal suspend fun buildCameraTrack(options: ReadableMap) = run {
    // An unknown camera id is still passed through as its own device.
    val camera = options.optString("cameraId")?.let { id ->
      VideoSDK.getCameras().firstOrNull { it.deviceId == id } ?: CameraDeviceInfo(id, id, null)
    }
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
    val tracks = LinkedHashMap<String, CustomStreamTrack>()
    // A handed-over camera track is stored under "video" and a microphone track under "mic". These
    // are the keys the camera check below relies on.
    handedOverTrack(roomId, config.typedMap("customCameraTrack"), true)?.let { tracks["video"] = it }
    handedOverTrack(roomId, config.typedMap("customMicrophoneTrack"), false)?.let { tracks["mic"] = it }
    Log.d(
      TAG,
      "createRoom custom tracks: camera=" + tracks["video"]?.encoderConfig + " mic=" + tracks["mic"]?.encoderConfig,
    )
    val codecName = config.optString("videoCodec")
    val encoderConfig = config.optString("encoderConfig")
    val maxLayer = config.optInt("maxLayer")
    // && binds tighter than ||, so this returns early when a handed-over camera track exists or
    // when none of codec, encoderConfig and maxLayer was given. An empty map comes back as null.
    if (tracks.containsKey("video") || codecName == null && encoderConfig == null && maxLayer == null) {
      return if (tracks.isEmpty()) null else tracks
    }
    val codec = codecName?.let { runCatching { VideoCodec.valueOf(it.uppercase(Locale.ROOT)) }.getOrNull() }
    // multiStream comes from the caller here, not from the config map.
    val track = VideoSDK.createCameraVideoTrack(
      cameraTrackConfigOf(encoderConfig),
      facingModeOf(config.optString("facingMode")),
      multiStream,
      maxLayer = encodingLayerOf(maxLayer),
      codec = codec,
    )
    Log.d(TAG, "custom camera track codec=$codec encoder=$encoderConfig multiStream=$multiStream")
    tracks["video"] = track
    return if (tracks.isEmpty()) null else tracks
  }

  internal suspend fun buildMicrophoneTrack(options: ReadableMap) =
    VideoSDK.createMicrophoneAudioTrack(
      micTrackConfigOf(options.optString("encoderConfig")),
      options.optString("microphoneId"),
      noiseConfigOf(options.optMap("noiseConfig")),
    )

  private fun cameraTrackConfigOf(raw: String?): CustomCameraTrackConfig? =
    raw?.let { name -> CustomCameraTrackConfig.entries.firstOrNull { it.name.equals(name, ignoreCase = true) } }

  /**
   * Drops every pending request callback and listener reference, while roomHandles is kept.
   */
  private fun clearRoomRequests() {
    pubSubListeners.clear()
    storeListeners.clear()
    relayRequests.clear()
    micRequests.clear()
    webcamRequests.clear()
    entryRequests.clear()
  }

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
    val modeName = json?.optStringOrNull("mode") ?: return null
    // Only the two listed mode names are recognised. Anything else yields null.
    return when (modeName.lowercase()) {
      "video-and-audio" -> ConfigMode.VIDEO_AND_AUDIO
      "audio" -> ConfigMode.AUDIO
      else -> null
    }
  }

  private fun configOrientationOf(json: JSONObject?): ConfigOrientation? {
    val orientation =
      json?.optStringOrNull("orientation") ?: return null
    return when (orientation.lowercase()) {
      "portrait" -> ConfigOrientation.PORTRAIT
      "landscape" -> ConfigOrientation.LANDSCAPE
      else -> null
    }
  }

  private fun configQualityOf(json: JSONObject?): ConfigQuality? {
    val quality =
      json?.optStringOrNull("quality") ?: return null
    return when (quality.lowercase()) {
      "low" -> ConfigQuality.LOW
      "med", "medium" -> ConfigQuality.MED
      "high" -> ConfigQuality.HIGH
      else -> null
    }
  }

}
