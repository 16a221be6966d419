package live.videosdk.rncore

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Dynamic
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import live.videosdk.rtc.android.VideoSDK
import live.videosdk.rtc.android.lib.EntryDecision
import live.videosdk.rtc.android.listeners.MicRequestListener
import live.videosdk.rtc.android.listeners.PubSubMessageListener
import live.videosdk.rtc.android.listeners.WebcamRequestListener
import live.videosdk.rtc.android.model.PubSubMessage

/**
 * This module is exposed to JS as "VideoSDKRoom". Each method checks its Dynamic arguments,
 * rejects the promise on the first bad one, and only then touches the room or SDK.
 */
@ReactModule(name = VideoSDKRoomModule.NAME)
class VideoSDKRoomModule(private val bridgeContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(bridgeContext) {

    companion object {
        const val NAME = "VideoSDKRoom"
    }

    // Pending requests awaiting a JS response: keyed by the requesting participant id
    // (relay requests by the relay room id).
    internal val micRequests = ConcurrentHashMap<String, MicRequestListener>()
    /**
     * The first function of each pair is run on ALLOWED (entry) or accept (relay), and the second
     * otherwise. See respondEntry and respondMediaRelayRequest.
     */
    internal val entryRequests = ConcurrentHashMap<String, Pair<() -> Unit, () -> Unit>>()
    internal val webcamRequests = ConcurrentHashMap<String, WebcamRequestListener>()
    internal val relayRequests = ConcurrentHashMap<String, Pair<() -> Unit, () -> Unit>>()

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope and every later call.
     * Dispatchers.IO keeps SDK pub-sub work off the bridge thread.
     */
    private val bridgeScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Live pub-sub listeners, keyed by topic; a repeated subscribe to the same topic is a no-op.
    internal val pubSubListeners = ConcurrentHashMap<String, PubSubMessageListener>()

    override fun getName(): String = NAME

    @ReactMethod
    fun pin(roomIdArg: Dynamic, participantIdArg: Dynamic, typeArg: Dynamic, promise: Promise) {
        val room = roomIdArg.stringOrNull() ?: return rejectInvalidArg(promise, "pin", "roomId", "a string")
        val participant = participantIdArg.stringOrNull()
            ?: return rejectInvalidArg(promise, "pin", "participantId", "a string")
        // Accept an absent, string, or null 'type'.
        if (!typeArg.isAbsent() && typeArg.stringOrNull() == null) {
            return rejectInvalidArg(promise, "pin", "type", "a string or null")
        }
        val streamKind = typeArg.stringOrNull()
        withParticipant(room, participant, promise) { target ->
            target.pin(pinTypeOf(streamKind))
        }
    }

    // MARK: VideoSDK

    @ReactMethod
    fun publishFramingSubject(cx: Double, cy: Double, width: Double, height: Double, promise: Promise) {
        try {
            // JS numbers arrive as Double and are narrowed to Float, so values past about seven
            // significant digits lose precision.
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
        // When the payload key is present, its type must be Map. Any other type rejects before the
        // room is looked up.
        if (options != null && options.hasValue("payload") &&
            options.getType("payload") != ReadableType.Map
        ) {
            return rejectInvalidArg(promise, "pubsubPublish", "options.payload", "an object or null")
        }
        // All arguments are validated before the room lookup, so a bad argument rejects with its
        // own message even for an unknown room.
        val room = roomOrReject(roomIdString, promise) ?: return
        bridgeScope.launch {
            try {
                // A missing options argument is passed as null. A present one is converted to a
                // HashMap for the SDK.
                room.pubSub.publish(topicString, messageString, options?.toHashMap())
                promise.resolve(null)
            } catch (error: Throwable) {
                rejectTyped(promise, error)
            }
        }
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
        // This map is keyed by topic alone, so a topic already subscribed in any room resolves
        // here without subscribing again.
        if (pubSubListeners.containsKey(topicString)) {
            promise.resolve(null)
            return
        }
        // Forwards live messages on this topic to JS.
        val listener = object : PubSubMessageListener {
            override fun onMessageReceived(message: PubSubMessage) {
                // Each event carries roomId, topic and message, so JS can tell apart the same
                // topic arriving from different rooms.
                val event = Arguments.createMap().apply {
                    putString("roomId", roomIdString)
                    putString("topic", topicString)
                    putString("message", message.message)
                }
                // Events go out through RCTDeviceEventEmitter as "onPubSubMessage". JS listeners
                // must use that exact name.
                bridgeContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                    .emit("onPubSubMessage", event)
            }
        }
        bridgeScope.launch {
            try {
                room.pubSub.subscribe(topicString, listener, options?.toHashMap())
                // The listener is stored only after subscribe returns. A failed subscribe leaves
                // no entry, so a later call with the same topic tries again.
                pubSubListeners[topicString] = listener
                promise.resolve(null)
            } catch (error: Throwable) {
                rejectTyped(promise, error)
            }
        }
    }

    @ReactMethod
    fun pubsubUnsubscribe(roomIdArg: Dynamic, topicArg: Dynamic, promise: Promise) {
        val roomIdString = roomIdArg.stringOrNull()
            ?: return rejectInvalidArg(promise, "pubsubUnsubscribe", "roomId", "a string")
        val topicString = topicArg.stringOrNull()
            ?: return rejectInvalidArg(promise, "pubsubUnsubscribe", "topic", "a string")
        val room = BridgeRegistry.rooms[roomIdString]
        // The listener entry is dropped even when the room is no longer registered. In that case
        // the SDK unsubscribe call is skipped.
        val listener = pubSubListeners.remove(topicString)
        if (room == null || listener == null) {
            // Nothing to detach — unsubscribe stays idempotent rather than rejecting.
            promise.resolve(null)
            return
        }
        bridgeScope.launch {
            try {
                room.pubSub.unsubscribe(topicString, listener)
                promise.resolve(null)
            } catch (error: Throwable) {
                rejectTyped(promise, error)
            }
        }
    }

    // MARK: Resource management

    @ReactMethod
    fun release(roomIdArg: Dynamic, handleArg: Dynamic, promise: Promise) {
        val roomIdString = roomIdArg.stringOrNull()
            ?: return rejectInvalidArg(promise, "release", "roomId", "a string")
        // An absent or null handle releases only the room. Any other non-string handle is rejected
        // before anything is released.
        if (!handleArg.isAbsent() && handleArg.stringOrNull() == null) {
            return rejectInvalidArg(promise, "release", "handle", "a string or null")
        }
        val handleString = handleArg.stringOrNull()
        // Release runs on the UI thread. The room is released first, then the optional handle is
        // removed from streams, tracks and videoViews, which all share that key.
        UiThreadUtil.runOnUiThread {
            try {
                BridgeRegistry.releaseRoom(roomIdString)
                if (handleString != null) {
                    BridgeRegistry.streams.remove(handleString)
                    BridgeRegistry.tracks.remove(handleString)
                    BridgeRegistry.videoViews.remove(handleString)
                }
                promise.resolve(null)
            } catch (error: Throwable) {
                rejectTyped(promise, error)
            }
        }
    }

    @ReactMethod
    fun releaseTrack(trackIdArg: Dynamic, promise: Promise) {
        if (!trackIdArg.isAbsent() && trackIdArg.stringOrNull() == null) {
            return rejectInvalidArg(promise, "releaseTrack", "trackId", "a string or null")
        }
        // A null trackId is a no-op.
        val trackIdString = trackIdArg.stringOrNull()
        // The promise always resolves, whether trackId was null or had no registered track.
        bridgeScope.launch {
            trackIdString?.let { BridgeRegistry.tracks.remove(it) }
            promise.resolve(null)
        }
    }

    @ReactMethod
    fun removeKeyProvider(promise: Promise) {
        try {
            // Errors thrown by the SDK are passed to rejectTyped rather than escaping to the
            // bridge.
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
        val room = roomIdArg.stringOrNull()
            ?: return rejectInvalidArg(promise, "removeParticipant", "roomId", "a string")
        val participant = participantIdArg.stringOrNull()
            ?: return rejectInvalidArg(promise, "removeParticipant", "participantId", "a string")
        withParticipant(room, participant, promise) { target -> target.remove() }
    }

    @ReactMethod
    fun removeVideoProcessor(roomIdArg: Dynamic, promise: Promise) {
        val room = roomIdArg.stringOrNull()
            ?: return rejectInvalidArg(promise, "removeVideoProcessor", "roomId", "a string")
        withRoom(room, promise) { target -> target.setVideoProcessor(null) }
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
        val room = roomIdArg.stringOrNull()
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
        val kinds = userKindsArg.arrayOrNull()
        withRoom(room, promise) { target ->
            target.requestMediaRelay(
                destinationRoomId = destination,
                token = tokenValue,
                userKinds = kinds?.toArrayList()
                    ?.map { it.toString() }
                    ?.ifEmpty { null },
                callback = requestMediaRelayAction(),
            )
        }
    }

    @ReactMethod
    fun respondEntry(roomIdArg: Dynamic, participantIdArg: Dynamic, decisionArg: Dynamic, promise: Promise) {
        if (roomIdArg.stringOrNull() == null) {
            return rejectInvalidArg(promise, "respondEntry", "roomId", "a string")
        }
        val participant = participantIdArg.stringOrNull()
            ?: return rejectInvalidArg(promise, "respondEntry", "participantId", "a string")
        val decisionValue = decisionArg.stringOrNull()
            ?: return rejectInvalidArg(promise, "respondEntry", "decision", "a string")
        // Only values that entryDecisionOf maps are accepted. Any other string rejects without
        // consuming the pending request.
        val entryDecision = entryDecisionOf(decisionValue)
            ?: return rejectInvalidArg(promise, "respondEntry", "decision", "either allowed or denied")
        // The callback is removed before it runs, so each entry request is answered at most once.
        // The removal is atomic, so of two racing responses only one gets the pair; the other
        // rejects with "No pending entry request".
        val callback = entryRequests.remove(participant)
            ?: return rejectTyped(promise, invalidParameter("No pending entry request for $participant"))
        // The response runs on the UI thread, and the promise resolves only after allow or deny
        // has returned.
        UiThreadUtil.runOnUiThread {
            val (allow, deny) = callback
            if (entryDecision == EntryDecision.ALLOWED) allow() else deny()
            promise.resolve(null)
        }
    }

    @ReactMethod
    fun respondMediaRelayRequest(roomIdArg: Dynamic, relayRoomIdArg: Dynamic, acceptArg: Dynamic, promise: Promise) {
        if (roomIdArg.stringOrNull() == null) {
            return rejectInvalidArg(promise, "respondMediaRelayRequest", "roomId", "a string")
        }
        val relayRoom = relayRoomIdArg.stringOrNull()
            ?: return rejectInvalidArg(promise, "respondMediaRelayRequest", "relayRoomId", "a string")
        // A missing or non-boolean accept rejects before the pending request is removed, so it can
        // still be answered.
        val acceptValue = acceptArg.booleanOrNull()
            ?: return rejectInvalidArg(promise, "respondMediaRelayRequest", "accept", "a boolean")
        // Relay requests are keyed by the relay room id, not by a participant. As with entry
        // requests, removal makes each answer single-use.
        val callback = relayRequests.remove(relayRoom)
            ?: return rejectTyped(promise, invalidParameter("No pending relay request for $relayRoom"))
        UiThreadUtil.runOnUiThread {
            val (accept, reject) = callback
            if (acceptValue) accept() else reject()
            promise.resolve(null)
        }
    }

    @ReactMethod
    fun respondMicRequest(roomIdArg: Dynamic, participantIdArg: Dynamic, acceptArg: Dynamic, promise: Promise) {
        if (roomIdArg.stringOrNull() == null) {
            return rejectInvalidArg(promise, "respondMicRequest", "roomId", "a string")
        }
        val participant = participantIdArg.stringOrNull()
            ?: return rejectInvalidArg(promise, "respondMicRequest", "participantId", "a string")
        val acceptValue = acceptArg.booleanOrNull()
            ?: return rejectInvalidArg(promise, "respondMicRequest", "accept", "a boolean")
        // The listener is removed before it is invoked, so a second response for the same
        // participant rejects.
        val listener = micRequests.remove(participant)
            ?: return rejectTyped(promise, invalidParameter("No pending mic request for $participant"))
        UiThreadUtil.runOnUiThread {
            listener.onResponse(acceptValue)
            promise.resolve(null)
        }
    }

    @ReactMethod
    fun respondWebcamRequest(roomIdArg: Dynamic, participantIdArg: Dynamic, acceptArg: Dynamic, promise: Promise) {
        if (roomIdArg.stringOrNull() == null) {
            return rejectInvalidArg(promise, "respondWebcamRequest", "roomId", "a string")
        }
        val participant = participantIdArg.stringOrNull()
            ?: return rejectInvalidArg(promise, "respondWebcamRequest", "participantId", "a string")
        val acceptValue = acceptArg.booleanOrNull()
            ?: return rejectInvalidArg(promise, "respondWebcamRequest", "accept", "a boolean")
        val listener = webcamRequests.remove(participant)
            ?: return rejectTyped(promise, invalidParameter("No pending webcam request for $participant"))
        UiThreadUtil.runOnUiThread {
            listener.onResponse(acceptValue)
            promise.resolve(null)
        }
    }

    // MARK: Streams

    @ReactMethod
    fun resumeAllStreams(roomIdArg: Dynamic, kindArg: Dynamic, promise: Promise) {
        val room = roomIdArg.stringOrNull()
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
        // streamKindOf is applied again here, so whatever it returns for an "all" value is what
        // the SDK receives.
        withRoom(room, promise) { target -> target.resumeAllStreams(streamKindOf(kindValue)) }
    }

    @ReactMethod
    fun resumeStream(roomIdArg: Dynamic, participantIdArg: Dynamic, streamIdArg: Dynamic, promise: Promise) {
        val room = roomIdArg.stringOrNull()
            ?: return rejectInvalidArg(promise, "resumeStream", "roomId", "a string")
        val participant = participantIdArg.stringOrNull()
            ?: return rejectInvalidArg(promise, "resumeStream", "participantId", "a string")
        val stream = streamIdArg.stringOrNull()
            ?: return rejectInvalidArg(promise, "resumeStream", "streamId", "a string")
        withParticipant(room, participant, promise) { target ->
            streamOf(target, stream, "resumed").resume()
        }
    }

}
