package live.videosdk.rncore

import android.view.WindowManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Dynamic
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.UnexpectedNativeTypeException
import com.facebook.react.module.annotations.ReactModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import live.videosdk.rtc.android.VideoQuality
import live.videosdk.rtc.android.VideoSDK
import live.videosdk.rtc.android.lib.e2ee.BaseKeyProvider
import live.videosdk.rtc.android.lib.tracing.LogLevel
import live.videosdk.rtc.android.precall.PreCallTestException
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Exposes room, participant, end-to-end encryption, pre-call test and video effect calls to JS.
 * Each argument is type-checked before any SDK call, and a mismatch rejects the promise naming the
 * method, the argument and the expected type.
 */
@ReactModule(name = "VideoSDKRoom")
class VideoSDKRoomModule(
    context: ReactApplicationContext,
) : ReactContextBaseJavaModule(context) {

    private val reactCtx = context

    private val bridgeScope: CoroutineScope =
        VideoSDKBridgeScope.create("room")

    // Accepted quality names, reported when a quality argument is not recognised.
    private val QUALITY_NAMES = VideoQuality.values().joinToString(", ") { it.name }

    @ReactMethod
    fun runPreCallTest(testIdArg: Dynamic, optionsArg: Dynamic, promise: Promise) {
        // rejectInvalidArg yields Unit, so `?: return` both rejects the promise and ends the
        // method.
        val testId = testIdArg.stringOrNull()
            ?: return rejectInvalidArg(promise, "runPreCallTest", "testId", "a string")
        val options = optionsArg.mapOrNull()
            ?: return rejectInvalidArg(promise, "runPreCallTest", "options", "an object")

        val videoMap = options.optMap("videoTrack")
        val audioMap = options.optMap("audioTrack")
        val videoTrack = BridgeRegistry.customTrack(videoMap?.optString("trackId"))
        val audioTrack = BridgeRegistry.customTrack(audioMap?.optString("trackId"))

        // A supplied track handle must resolve to a registered track.
        if (videoMap != null && videoTrack == null) return rejectInvalidTestTrack(promise, video = true)
        if (audioMap != null && audioTrack == null) return rejectInvalidTestTrack(promise, video = false)

        // The options converter may throw on malformed input.
        val prepared = try {
            preCallTestOptions(options, videoTrack, audioTrack)
        } catch (e: Throwable) {
            return rejectTyped(promise, e)
        }

        // All validation above runs synchronously, so bad input is rejected before the SDK is
        // initialised or the coroutine starts.
        bridgeScope.launch {
            try {
                // The application context is used so the running test holds no reference to the
                // current activity.
                val ctx = reactCtx.applicationContext
                VideoSDK.initialize(ctx)

                // Each network-quality sample is forwarded to JS as it arrives.
                val result = VideoSDK.runPreCallTest(prepared) { stats ->
                    Arguments.createMap().apply {
                        // The test id lets JS listeners tell apart samples from tests that
                        // overlap.
                        putString("testId", testId)
                        // Stats are round-tripped through their string form, which must be JSON
                        // object text or the JSONObject constructor throws.
                        putMap("stats", jsonToMap(JSONObject(stats.toString())))
                    }.also { emit("preCallStatsChange", it) }
                }
                // Resolves only when the whole test finishes; every stats event for this test id
                // is emitted before this.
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
        withRoom(roomId, promise) { room ->
            room.send(message, reliable)
        }
    }

    @ReactMethod
    fun sendBinary(roomIdArg: Dynamic, dataArg: Dynamic, reliableArg: Dynamic, promise: Promise) {
        val roomId = roomIdArg.stringOrNull()
            ?: return rejectInvalidArg(promise, "sendBinary", "roomId", "a string")
        val data = dataArg.arrayOrNull()
            ?: return rejectInvalidArg(promise, "sendBinary", "data", "an array")
        val reliable = reliableArg.booleanOrNull()
            ?: return rejectInvalidArg(promise, "sendBinary", "reliable", "a boolean")
        withRoom(roomId, promise) { room ->
            room.sendBinary(ByteArray(data.size()) { data.getInt(it).toByte() }, reliable)
        }
    }

    @ReactMethod
    fun setE2EEParticipantKey(participantIdArg: Dynamic, keyArg: Dynamic, promise: Promise) {
        val pid = participantIdArg.stringOrNull()
            ?: return rejectInvalidArg(promise, "setE2EEParticipantKey", "participantId", "a string")
        // An absent key is forwarded as null; any present value that is not a string is rejected.
        if (!keyArg.isAbsent() && keyArg.stringOrNull() == null) {
            return rejectInvalidArg(promise, "setE2EEParticipantKey", "key", "a string or null")
        }
        try {
            VideoSDK.setParticipantKey(pid, keyArg.stringOrNull())
            promise.resolve(null)
        } catch (t: Throwable) { rejectTyped(promise, t) }
    }

    @ReactMethod
    fun setKeyProvider(sharedKeyArg: Dynamic, participantKeysArg: Dynamic, promise: Promise) {
        // Same rule as the participant key: absent passes as null, a non-string is rejected.
        if (!sharedKeyArg.isAbsent() && sharedKeyArg.stringOrNull() == null) {
            return rejectInvalidArg(promise, "setKeyProvider", "sharedKey", "a string or null")
        }
        val sharedKey = sharedKeyArg.stringOrNull()
        val participantKeys = participantKeysArg.mapOrNull()
        // Both arguments are validated before a provider is built, so a rejection here leaves the
        // current provider in place.
        if (participantKeys == null && !participantKeysArg.isAbsent()) {
            return rejectInvalidArg(promise, "setKeyProvider", "participantKeys", "an object or null")
        }
        try {
            val provider = BaseKeyProvider()
            sharedKey?.let { provider.setSharedKey(it) }
            // The provider is installed before participant keys are applied. If one key fails
            // partway, the new provider and the earlier keys stay in effect while the promise is
            // rejected.
            VideoSDK.setKeyProvider(provider)
            participantKeys?.let {
                val iterator = it.keySetIterator()
                while (iterator.hasNextKey()) {
                    val key = iterator.nextKey()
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
            // Locale.ROOT keeps the case mapping locale-independent, so "info" still matches INFO
            // under a Turkish default locale. An unknown name makes valueOf throw
            // IllegalArgumentException, which rejects the promise.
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
        val resolved = videoQualityOf(quality)
            ?: return rejectInvalidArg(promise, "setQuality", "quality", QUALITY_NAMES)
        withParticipant(roomId, participantId, promise) { participant ->
            participant.setQuality(resolved)
        }
    }

    @ReactMethod
    fun setScreenFlash(enabled: Boolean?, promise: Promise) {
        // Window attributes may only be changed on the UI thread.
        UiThreadUtil.runOnUiThread {
            try {
                val window = currentActivity?.window
                // With no current activity the call still resolves, but nothing changes.
                if (window != null) {
                    val params = window.attributes
                    params.screenBrightness =
                        if (enabled == true) WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
                        else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                    // The attributes must be assigned back; changing the returned params alone
                    // does not update the window.
                    window.attributes = params
                }
                promise.resolve(null)
            } catch (t: Throwable) { rejectTyped(promise, t) }
        }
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
        withParticipant(roomId, participantId, promise) { participant ->
            participant.setScreenShareQuality(resolved)
        }
    }

    @ReactMethod
    fun setSdkInfo(nameArg: Dynamic, versionArg: Dynamic, promise: Promise) {
        val name = nameArg.stringOrNull()
            ?: return rejectInvalidArg(promise, "setSdkInfo", "name", "a string")
        val version = versionArg.stringOrNull()
            ?: return rejectInvalidArg(promise, "setSdkInfo", "version", "a string")
        try {
            VideoSDK.setSdkInfo(name, version)
            promise.resolve(null)
        } catch (t: Throwable) { rejectTyped(promise, t) }
    }

    @ReactMethod
    fun setVideoEffects(configArg: Dynamic, promise: Promise) {
        val config = configArg.mapOrNull()
            ?: return rejectInvalidArg(promise, "setVideoEffects", "config", "an object")
        try {
            val result = VideoSDK.setVideoEffects(effectsConfig(config))
            promise.resolve(jsonToMap(result))
        } catch (e: UnexpectedNativeTypeException) {
            // Typed map getters throw on a wrong field type.
            rejectTyped(promise, invalidParameter("setVideoEffects: a config field has the wrong type (${e.message})."))
        } catch (e: ClassCastException) {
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
        withParticipant(roomId, participantId, promise) { participant ->
            participant.setViewPort(width, height)
        }
    }

    @ReactMethod
    fun setWebcamQuality(roomIdArg: Dynamic, qualityArg: Dynamic, promise: Promise) {
        val roomId = roomIdArg.stringOrNull()
            ?: return rejectInvalidArg(promise, "setWebcamQuality", "roomId", "a string")
        val quality = qualityArg.stringOrNull()
            ?: return rejectInvalidArg(promise, "setWebcamQuality", "quality", "a string")
        val resolved = videoQualityOf(quality)
            ?: return rejectInvalidArg(promise, "setWebcamQuality", "quality", QUALITY_NAMES)
        withRoom(roomId, promise) { room ->
            room.setWebcamQuality(resolved)
        }
    }

    @ReactMethod
    fun startHLS(roomIdArg: Dynamic, optionsArg: Dynamic, promise: Promise) {
        val roomId = roomIdArg.stringOrNull()
            ?: return rejectInvalidArg(promise, "startHLS", "roomId", "a string")
        val options = optionsArg.mapOrNull()
        // A missing options object is allowed and passes null config and transcription down. An
        // options value of any other type is rejected.
        if (options == null && !optionsArg.isAbsent()) {
            return rejectInvalidArg(promise, "startHLS", "options", "an object or null")
        }
        withRoom(roomId, promise) { room ->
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
        withRoom(roomId, promise) { room ->
            room.startLivestream(
                JSONArray(outputs.toArrayList()),
                options?.toJson("config"),
            )
        }
    }

    @ReactMethod
    fun startRecording(roomIdArg: Dynamic, optionsArg: Dynamic, promise: Promise) {
        val roomId = roomIdArg.stringOrNull()
            ?: return rejectInvalidArg(promise, "startRecording", "roomId", "a string")
        val options = optionsArg.mapOrNull()
        // As with HLS, absent options start recording with null config and transcription.
        if (options == null && !optionsArg.isAbsent()) {
            return rejectInvalidArg(promise, "startRecording", "options", "an object or null")
        }
        withRoom(roomId, promise) { room ->
            room.startRecording(
                options?.toJson("config"),
                postTranscriptionOf(options?.getMap("transcription")),
            )
        }
    }

}
