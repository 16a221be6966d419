/*
 * Builds the profile catalogs as JSON from fixed tables, so each call returns a fresh JSONObject
 * and no state is shared between calls. Audio and video entries go through two private builders
 * that turn positional arguments into keyed objects. A separate map links encoder profile ids to
 * core capture-resolution ids and also supplies the set of video profile names. Screen-share
 * profiles come from the native bridge and fall back to an empty object whenever the call or the
 * parse fails.
 */
package live.videosdk.rtc.android

import live.videosdk.rtc.android.internal.ffi.VideoSDKBridge
import live.videosdk.rtc.android.internal.logging.SdkLog
import org.json.JSONException
import org.json.JSONObject

/**
 * Named profile catalogs: video profiles (`h720p_w1280p`, …), audio profiles (`speech_standard`, …)
 * and the screen-share profiles reported by the native core.
 */
object Config {

  /**
   * Writes each argument under the key of the same name in one flat object, so callers must pass
   * all twelve values in parameter order.
   */
  @Throws(JSONException::class)
  private fun audioProfile(
    sampleRate: Int, bitRate: Int, sampleSize: Int, stereo: Boolean,
    dtx: Boolean, fec: Boolean, maxPlaybackRate: Int, packetTime: Int,
    autoGainControl: Boolean, echoCancellation: Boolean, noiseSuppression: Boolean, channelCount: Int,
  ): JSONObject = JSONObject().apply {
    put("sampleRate", sampleRate); put("bitRate", bitRate); put("sampleSize", sampleSize); put("stereo", stereo)
    put("dtx", dtx); put("fec", fec); put("maxPlaybackRate", maxPlaybackRate); put("packetTime", packetTime)
    put("autoGainControl", autoGainControl); put("echoCancellation", echoCancellation); put("noiseSuppression", noiseSuppression)
    put("channelCount", channelCount)
  }

  /**
   * Nests the three bitrates under "bitrates". For example, h720p_w1280p yields width 1280, height
   * 720, frameRate 30 and bitrates 1000000, 1600000 and 2400000.
   */
  @Throws(JSONException::class)
  private fun videoProfile(
    width: Int, height: Int, frameRate: Int, aspectRatio: String,
    bandwidth: Int, balanced: Int, highQuality: Int,
  ): JSONObject = JSONObject().apply {
    put("width", width); put("height", height); put("frameRate", frameRate); put("aspectRatio", aspectRatio)
    put("bitrates", JSONObject().apply {
      put("BANDWIDTH_OPTIMIZED", bandwidth); put("BALANCED", balanced); put("HIGH_QUALITY", highQuality)
    })
  }

  /**
   * Encoder-config profile id → the core capture-resolution id. Its keys are also the known
   * video profile names.
   */
  private val CORE_RESOLUTION_BY_PROFILE = mapOf(
    "h144p_w176p" to "h120p_w160p",
    "h480p_w720p" to "h480p_w640p",
    "h240p_w320p" to "h240p_w320p",
    "h360p_w640p" to "h360p_w640p",
    "h480p_w640p" to "h480p_w640p",
    "h720p_w960p" to "h720p_w960p",
    "h720p_w1280p" to "h720p_w1280p",
    "h1080p_w1440p" to "h1080p_w1440p",
    "h90p_w160p" to "h90p_w160p",
    "h180p_w320p" to "h180p_w320p",
    "h540p_w960p" to "h540p_w960p",
    "h1080p_w1920p" to "h1080p_w1920p",
    "h120p_w160p" to "h120p_w160p",
    "h180p_w240p" to "h180p_w240p",
    "h360p_w480p" to "h360p_w480p",
  )

  /**
   * Returns the map's fifteen keys, the same names that getVideoProfiles emits.
   */
  internal fun videoProfileNames(): Set<String> =
    CORE_RESOLUTION_BY_PROFILE.keys

  /**
   * A null or unknown id gives null. Most ids map to themselves, but h144p_w176p maps to
   * h120p_w160p and h480p_w720p maps to h480p_w640p.
   */
  internal fun coreResolutionFor(encoderConfig: String?): String? =
    encoderConfig?.let(CORE_RESOLUTION_BY_PROFILE::get)

  /** Named audio profiles (`getAudioProfiles()`). */
  @Throws(JSONException::class)
  fun getAudioProfiles(): JSONObject = JSONObject().apply {
    // Arguments follow audioProfile's order. For example, speech_standard is 32000 Hz, bitRate 24,
    // mono, with dtx, fec and all three voice processing flags on. Only the two stereo profiles
    // set stereo true and channelCount 2.
    put("speech_low_quality", audioProfile(16000, 24, 16, false, true, true, 16000, 20, true, true, true, 1))
    put("speech_standard", audioProfile(32000, 24, 24, false, true, true, 32000, 30, true, true, true, 1))
    put("music_standard", audioProfile(48000, 40, 32, false, false, true, 48000, 40, false, false, false, 1))
    put("standard_stereo", audioProfile(48000, 64, 32, true, false, true, 48000, 40, false, false, false, 2))
    put("high_quality", audioProfile(48000, 128, 32, false, false, true, 48000, 60, false, false, false, 1))
    put("high_quality_stereo", audioProfile(48000, 192, 32, true, false, true, 48000, 60, false, false, false, 2))
  }

  /** Named video profiles (`getVideoProfiles()`): size, frame rate, aspect ratio and bitrates. */
  fun getVideoProfiles(): JSONObject = JSONObject().apply {
    // Width comes before height, so the height-first name h144p_w176p becomes videoProfile(176,
    // 144, ...).
    put("h144p_w176p", videoProfile(176, 144, 15, "fourThree", 60000, 100000, 150000))
    put("h240p_w320p", videoProfile(320, 240, 15, "fourThree", 80000, 150000, 300000))
    put("h360p_w640p", videoProfile(640, 360, 25, "oneSixNine", 200000, 400000, 800000))
    put("h480p_w640p", videoProfile(640, 480, 25, "fourThree", 300000, 600000, 1000000))
    put("h480p_w720p", videoProfile(720, 480, 30, "fourThree", 400000, 700000, 1100000))
    put("h720p_w960p", videoProfile(960, 720, 30, "fourThree", 800000, 1300000, 1800000))
    put("h720p_w1280p", videoProfile(1280, 720, 30, "oneSixNine", 1000000, 1600000, 2400000))
    put("h1080p_w1440p", videoProfile(1440, 1080, 30, "fourThree", 2000000, 2500000, 3500000))
    put("h90p_w160p", videoProfile(160, 90, 15, "oneSixNine", 40000, 90000, 120000))
    put("h180p_w320p", videoProfile(320, 180, 15, "oneSixNine", 60000, 120000, 180000))
    put("h540p_w960p", videoProfile(960, 540, 30, "oneSixNine", 600000, 900000, 1200000))
    put("h1080p_w1920p", videoProfile(1920, 1080, 30, "oneSixNine", 1500000, 2200000, 2700000))
    put("h120p_w160p", videoProfile(160, 120, 15, "fourThree", 40000, 90000, 120000))
    put("h180p_w240p", videoProfile(240, 180, 15, "fourThree", 90000, 120000, 180000))
    put("h360p_w480p", videoProfile(480, 360, 25, "fourThree", 270000, 360000, 540000))
  }

  /** The default screen-share profile name. */
  const val DEFAULT_SCREEN_SHARE_PROFILE = "h720p_15fps"

  /**
   * Screen-share profiles (`getScreenShareProfiles`) as reported by the native core. Returns an
   * empty object when the core is unavailable or returns empty or invalid JSON.
   */
  fun getScreenShareProfiles(): JSONObject {
    // Any throw from the native call is captured here, logged as a warning and never propagated to
    // the caller.
    val nativeResult = runCatching { VideoSDKBridge.nativeGetScreenShareProfiles() }
    nativeResult.exceptionOrNull()?.let {
      SdkLog.w(TAG, "getScreenShareProfiles(): core unavailable", it)
    }
    val json = nativeResult.getOrNull()
    // A failed call (null) or an empty string returns a new empty object without attempting a
    // parse.
    if (json.isNullOrEmpty()) return JSONObject()
    // Parse errors are logged, and the method then returns an empty object through getOrElse.
    val parseResult = runCatching { JSONObject(json) }
    parseResult.exceptionOrNull()?.let { SdkLog.w(TAG, "getScreenShareProfiles(): bad JSON from the core", it) }
    return parseResult.getOrElse { JSONObject() }
  }

}

/**
 * Tag used by the SdkLog warnings in getScreenShareProfiles.
 */
private const val TAG = "Config"
