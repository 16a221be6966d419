package live.videosdk.rncore

import com.facebook.react.bridge.Dynamic
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.module.annotations.ReactModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import live.videosdk.rtc.android.listeners.RealtimeStoreListener
import unnamed.RoomStoreListener

/**
 * React Native bridge module for rooms. Every method takes untyped React Bridge values first,
 * validates them and rejects the promise itself when an argument has the wrong type.
 */
@ReactModule(name = VideoSDKRoomModule.NAME)
class VideoSDKRoomModule : ReactContextBaseJavaModule() {

    /**
     * SupervisorJob keeps one failed launch from cancelling the rest of the scope, and
     * Dispatchers.Main runs every launched block on the main thread.
     */
    private val bridgeScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // Store key -> RealtimeStoreListener observing it; storeStopObserving removes exactly this registration.
    private val storeListeners = mutableMapOf<String, RealtimeStoreListener>()

    @ReactMethod
    fun startTranscription(roomIdArg: Dynamic, optionsArg: Dynamic, promise: Promise) {
        // Arguments are checked in order, and the first bad one rejects and returns before any
        // room lookup. A later argument is never reported while an earlier one is also wrong.
        val id = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "startTranscription", "roomId", "a string")
        val opts = optionsArg.mapOrNull()
        // An absent options value is accepted and leaves opts null, so startTranscription then
        // receives null for both webhookUrl and summary.
        if (opts == null && !optionsArg.isAbsent()) return rejectInvalidArg(promise, "startTranscription", "options", "an object or null")
        withRoom(id, promise) { room ->
            room.startTranscription(
                opts?.getString("webhookUrl"),
                opts?.getString("summary"),
            )
        }
    }

    @ReactMethod
    fun startTranslation(roomIdArg: Dynamic, optionsArg: Dynamic, promise: Promise) {
        val id = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "startTranslation", "roomId", "a string")
        val opts = optionsArg.mapOrNull()
        if (opts == null && !optionsArg.isAbsent()) return rejectInvalidArg(promise, "startTranslation", "options", "an object or null")
        withRoom(id, promise) { room ->
            room.startTranslation(rawReadableToMap(opts))
        }
    }

    @ReactMethod
    fun startWhiteboard(roomIdArg: Dynamic, promise: Promise) {
        val id = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "startWhiteboard", "roomId", "a string")
        withRoom(id, promise) { room ->
            room.startWhiteboard(null)
        }
    }

    @ReactMethod
    fun stopConsumingMicStreams(roomIdArg: Dynamic, participantIdArg: Dynamic, promise: Promise) {
        val rId = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "stopConsumingMicStreams", "roomId", "a string")
        val pId = participantIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "stopConsumingMicStreams", "participantId", "a string")
        withParticipant(rId, pId, promise) { participant ->
            participant.stopConsumingMicStreams()
        }
    }

    @ReactMethod
    fun stopConsumingWebcamStreams(roomIdArg: Dynamic, participantIdArg: Dynamic, promise: Promise) {
        val rId = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "stopConsumingWebcamStreams", "roomId", "a string")
        val pId = participantIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "stopConsumingWebcamStreams", "participantId", "a string")
        withParticipant(rId, pId, promise) { participant ->
            participant.stopConsumingWebcamStreams()
        }
    }

    @ReactMethod
    fun stopHLS(roomIdArg: Dynamic, promise: Promise) {
        val id = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "stopHLS", "roomId", "a string")
        withRoom(id, promise) { room ->
            room.stopHls()
        }
    }

    @ReactMethod
    fun stopLivestream(roomIdArg: Dynamic, promise: Promise) {
        val id = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "stopLivestream", "roomId", "a string")
        withRoom(id, promise) { room ->
            room.stopLivestream()
        }
    }

    @ReactMethod
    fun stopMediaRelay(roomIdArg: Dynamic, destinationRoomIdArg: Dynamic, promise: Promise) {
        val id = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "stopMediaRelay", "roomId", "a string")
        val destId = destinationRoomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "stopMediaRelay", "destinationRoomId", "a string")
        withRoom(id, promise) { room ->
            room.stopMediaRelay(destId)
        }
    }

    @ReactMethod
    fun stopPreCallTest(testIdArg: Dynamic, promise: Promise) {
        testIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "stopPreCallTest", "testId", "a string")
        // Any Throwable from stopPrecallTest rejects with "audio/internal". When the exception has
        // no message, a fixed text is used instead.
        bridgeScope.launch {
            try {
                PreCallTestEngine.stopPrecallTest()
                promise.resolve(null)
            } catch (e: Throwable) {
                promise.reject("audio/internal", e.message ?: "precall test stop failed", e)
            }
        }
    }

    @ReactMethod
    fun stopRecording(roomIdArg: Dynamic, promise: Promise) {
        val id = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "stopRecording", "roomId", "a string")
        withRoom(id, promise) { room ->
            room.stopRecording()
        }
    }

    @ReactMethod
    fun stopTranscription(roomIdArg: Dynamic, promise: Promise) {
        val id = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "stopTranscription", "roomId", "a string")
        withRoom(id, promise) { room ->
            room.stopTranscription()
        }
    }

    @ReactMethod
    fun stopTranslation(roomIdArg: Dynamic, promise: Promise) {
        val id = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "stopTranslation", "roomId", "a string")
        withRoom(id, promise) { room ->
            room.stopTranslation()
        }
    }

    @ReactMethod
    fun stopWhiteboard(roomIdArg: Dynamic, promise: Promise) {
        val id = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "stopWhiteboard", "roomId", "a string")
        withRoom(id, promise) { room ->
            room.stopWhiteboard()
        }
    }

    @ReactMethod
    fun storeGet(roomIdArg: Dynamic, keyArg: Dynamic, promise: Promise) {
        val rId = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "storeGet", "roomId", "a string")
        val k = keyArg.stringOrNull() ?: return rejectInvalidArg(promise, "storeGet", "key", "a string")
        withRoom(rId, promise) { room ->
            RealtimeStore.getStoreData(room, k)
        }
    }

    @ReactMethod
    fun storeObserve(roomIdArg: Dynamic, keyArg: Dynamic, promise: Promise) {
        val rId = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "storeObserve", "roomId", "a string")
        val keyStr = keyArg.stringOrNull() ?: return rejectInvalidArg(promise, "storeObserve", "key", "a string")
        // A null room ends the call here, and the promise is left to roomOrReject.
        val room = roomOrReject(rId, promise) ?: return
        // storeListeners is keyed by the store key alone, so a key already observed resolves at
        // once without a second listener. This holds even when the call names a different room.
        if (storeListeners.containsKey(keyStr)) {
            promise.resolve(null)
            return
        }
        val listener = RoomStoreListener(this, rId, keyStr)
        // Registration and the map insert run together on the UI thread. The promise resolves only
        // after the listener is attached.
        UiThreadUtil.runOnUiThread {
            // Register the listener and store it in our map
            room.addStoreListener(keyStr, listener)
            storeListeners[keyStr] = listener

            promise.resolve(null)
        }
    }

    @ReactMethod
    fun storeSet(roomIdArg: Dynamic, keyArg: Dynamic, valueArg: Dynamic, promise: Promise) {
        val rId = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "storeSet", "roomId", "a string")
        val k = keyArg.stringOrNull() ?: return rejectInvalidArg(promise, "storeSet", "key", "a string")
        // The value must be a string or absent. An absent value reaches setStoreData as null.
        if (!valueArg.isAbsent() && valueArg.stringOrNull() == null) return rejectInvalidArg(promise, "storeSet", "value", "a string or null")
        val v = valueArg.stringOrNull()
        withRoom(rId, promise) { room ->
            RealtimeStore.setStoreData(room, k, v)
        }
    }

    @ReactMethod
    fun storeStopObserving(roomIdArg: Dynamic, keyArg: Dynamic, promise: Promise) {
        val rId = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "storeStopObserving", "roomId", "a string")
        val keyStr = keyArg.stringOrNull() ?: return rejectInvalidArg(promise, "storeStopObserving", "key", "a string")
        val room = BridgeRegistry.rooms[rId]
        // The map entry is dropped even when the room is gone, so a later storeObserve of this key
        // registers afresh.
        val listener = storeListeners.remove(keyStr)
        // Every path resolves with null. Unregistering happens only when both the room and a
        // recorded listener exist.
        if (room != null && listener != null) {
            UiThreadUtil.runOnUiThread {
                // The same key and listener instance given to addStoreListener are passed back
                // here.
                room.removeStoreListener(keyStr, listener)
                promise.resolve(null)
            }
        } else {
            promise.resolve(null)
        }
    }

    @ReactMethod
    fun switchTo(roomIdArg: Dynamic, targetRoomIdArg: Dynamic, tokenArg: Dynamic, promise: Promise) {
        val id = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "switchTo", "roomId", "a string")
        val targetId = targetRoomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "switchTo", "targetRoomId", "a string")
        // An absent token is allowed and passed on as null, while a token of any other non-string
        // type is rejected.
        if (!tokenArg.isAbsent() && tokenArg.stringOrNull() == null) return rejectInvalidArg(promise, "switchTo", "token", "a string or null")
        val tokenValue = tokenArg.stringOrNull()
        withRoom(id, promise) { room ->
            room.switchTo(tokenValue, targetId)
        }
    }

    @ReactMethod
    fun unmuteMic(roomIdArg: Dynamic, microphone: Dynamic, promise: Promise) {
        val rId = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "unmuteMic", "roomId", "a string")
        // The microphone argument is not type-checked here, and whatever mediaArgumentOf yields is
        // forwarded unchanged.
        val mic = mediaArgumentOf(microphone)
        withRoom(rId, promise) { room ->
            room.unmuteMic(
                mic.trackId,
                rawReadableToMap(mic.trackOptions),
                mic.deviceId,
            )
        }
    }

    @ReactMethod
    fun unpin(roomIdArg: Dynamic, participantIdArg: Dynamic, typeArg: Dynamic, promise: Promise) {
        val rId = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "unpin", "roomId", "a string")
        val pId = participantIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "unpin", "participantId", "a string")
        // The pin type may be absent, which gives pinTypeOf a null.
        if (!typeArg.isAbsent() && typeArg.stringOrNull() == null) return rejectInvalidArg(promise, "unpin", "type", "a string or null")
        val typeValue = typeArg.stringOrNull()
        withParticipant(rId, pId, promise) { participant ->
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
        val tk = tokenArg.stringOrNull() ?: return rejectInvalidArg(promise, "uploadBase64File", "token", "a string")
        val name = fileNameArg.stringOrNull() ?: return rejectInvalidArg(promise, "uploadBase64File", "fileName", "a string")
        withRoom(rId, promise) { room ->
            room.uploadBase64File(data, tk, name)
        }
    }

    /**
     * All fields default to null, so an unset field is passed to the SDK as null.
     */
    class MediaArgument(
        val trackId: String? = null,
        val trackOptions: ReadableMap? = null,
        val deviceId: String? = null,
    )

    data class PendingScreenShare(
        val roomId: String?,
        val promise: Promise,
        val encoderConfig: String?,
        val multiStream: Boolean,
        val withAudio: Boolean,
        val forTrack: Boolean,
    )

    companion object {
        const val NAME = "VideoSDKRoom"
    }
}
