/*
 * Binds Kotlin to the videosdk_android native library. The first access to this object loads the
 * library, runs nativeInitAndroid and registers native callbacks, and every external declaration
 * below resolves against that library. Native code calls back in through the static onEvent and
 * onInspectorEvent, which forward to whatever listener is currently set in the two volatile fields
 * and drop the call when none is set. Listener exceptions are logged and swallowed so they never
 * unwind into the native thread. The external functions are bare declarations whose results reach
 * callers unchanged; the only value this object defines for them is the POLL_NO_NEW_FRAME sentinel
 * for the I420 poll.
 */
package live.videosdk.rtc.android.internal.ffi

import android.content.Context
import android.view.Surface
import java.nio.ByteBuffer
import live.videosdk.rtc.android.internal.capture.EffectsGraph
import live.videosdk.rtc.android.internal.logging.SdkLog
import videosdk.org.webrtc.EglBase

/**
 * Tag for every SdkLog call in this object, both in init and in the two callback catch blocks.
 */
private const val TAG = "Bridge"

object VideoSDKBridge {

    /**
     * Runs once, because a Kotlin object initializes with its class; even the first call to an
     * external function below triggers this block before that call resolves.
     */
    init {
        // Must come first: until the library is loaded, any external call throws
        // UnsatisfiedLinkError, including the two made on the next lines. On Android this name
        // resolves to libvideosdk_android.so.
        System.loadLibrary("videosdk_android")
        // The Boolean is only logged, and this block continues whether it is true or false.
        val ok = nativeInitAndroid()
        SdkLog.i(TAG, "nativeInitAndroid -> $ok")
        // The registration call sits inside the string template, so it runs while the message is
        // built, before SdkLog.i is entered and whatever the log level. Moving it into a lazily
        // built message could skip registration.
        SdkLog.i(TAG, "nativeRegisterCallbacks -> ${nativeRegisterCallbacks()}")
    }

    // ---- Callback surface (called from native code) --------------------------

    /** Receives (eventName, json) pairs dispatched to [onEvent]. */
    @Volatile
    var eventListener: ((String, String) -> Unit)? = null

    /** Sink for inspector event-bus records. */
    @Volatile
    var inspectorEventListener: ((String) -> Unit)? = null

    @JvmStatic
    fun onEvent(eventName: String, json: String) {
        // Catches Throwable, not just Exception, so even an Error thrown by the listener is logged
        // here instead of surfacing in native code.
        try {
            // The volatile field is read once. With no listener, the safe call skips the
            // invocation and the event is dropped without a log line.
            eventListener?.invoke(eventName, json)
        } catch (t: Throwable) {
            // Never propagate into the native dispatch thread.
            SdkLog.e(TAG, "onEvent($eventName) listener threw", t)
        }
    }

    /**
     * Has the same contract as onEvent, but takes one JSON argument and feeds
     * inspectorEventListener.
     */
    @JvmStatic
    fun onInspectorEvent(json: String) {
        try {
            // A null listener means the record is dropped silently.
            inspectorEventListener?.invoke(json)
        } catch (t: Throwable) {
            // The record is lost, and the native caller still gets a normal return.
            SdkLog.e(TAG, "onInspectorEvent listener threw", t)
        }
    }

    // ---- Effects self-test convenience ---------------------------------------

    fun runEffectsSelfTest(): String = EffectsGraph.selfTest()

    // ---- Sentinel values -----------------------------------------------------

    /** No new frame since [lastVersion] for the requested stream. */
    const val POLL_NO_NEW_FRAME: Long = -2L

    // ---- Native declarations -------------------------------------------------

    @JvmStatic external fun nativeVersion(): String
    /**
     * Takes the level as a String, unlike nativeTracerSetLogLevel, which takes an Int; the two are
     * separate entry points and nothing here converts between them.
     */
    @JvmStatic external fun nativeSetLogLevel(level: String): Int

    /**
     * Each tracer switch here takes no arguments and returns nothing, so a caller has no result to
     * check.
     */
    @JvmStatic external fun nativeTracerEnableInspector()

    @JvmStatic external fun nativeTracerEnableConsoleForwarding()

    @JvmStatic external fun nativeTracerDisableConsoleForwarding()

    @JvmStatic external fun nativeTracerDisableInspector()

    @JvmStatic external fun nativeTracerDisableMaintainerLogcat()

    @JvmStatic external fun nativeTracerClearSpanHistory()

    /**
     * Redaction settings go in as four raw values and come back as one Int that this object does
     * not interpret.
     */
    @JvmStatic external fun nativeTracerSetRedactionConfig(
        mode: Int,
        visibleChars: Int,
        mask: String,
        autoThreshold: Int,
    ): Int

    /**
     * Keys go in as a single String, comma-separated per the parameter name, rather than a list;
     * the removal call below has the same shape.
     */
    @JvmStatic external fun nativeTracerAddSensitiveKeys(keysCsv: String): Int

    @JvmStatic external fun nativeTracerRemoveSensitiveKeys(keysCsv: String): Int

    @JvmStatic external fun nativeTracerSetLogLevel(level: Int)

    @JvmStatic external fun nativeTracerClearOutputs()

    /**
     * Each log level comes as a pair. The plain form takes message, component and nullable
     * attrsJson, and the To form adds a leading targetMask and a trailing dashboardLog flag.
     */
    @JvmStatic external fun nativeTracerError(msg: String, component: Int, attrsJson: String?)

    @JvmStatic external fun nativeTracerErrorTo(
        targetMask: Int,
        msg: String,
        component: Int,
        attrsJson: String?,
        dashboardLog: Boolean,
    )

    @JvmStatic external fun nativeTracerWarn(msg: String, component: Int, attrsJson: String?)

    @JvmStatic external fun nativeTracerWarnTo(
        targetMask: Int,
        msg: String,
        component: Int,
        attrsJson: String?,
        dashboardLog: Boolean,
    )

    @JvmStatic external fun nativeTracerInfo(msg: String, component: Int, attrsJson: String?)

    @JvmStatic external fun nativeTracerInfoTo(
        targetMask: Int,
        msg: String,
        component: Int,
        attrsJson: String?,
        dashboardLog: Boolean,
    )

    @JvmStatic external fun nativeTracerDebug(msg: String, component: Int, attrsJson: String?)

    @JvmStatic external fun nativeTracerDebugTo(
        targetMask: Int,
        msg: String,
        component: Int,
        attrsJson: String?,
        dashboardLog: Boolean,
    )

    @JvmStatic external fun nativeTracerInternalLog(msg: String, component: Int, attrsJson: String?)

    @JvmStatic external fun nativeTracerInternalLogTo(
        targetMask: Int,
        msg: String,
        component: Int,
        attrsJson: String?,
        dashboardLog: Boolean,
    )

    /**
     * Follows the same plain/To pairing as the other levels.
     */
    @JvmStatic external fun nativeTracerBackendError(msg: String, component: Int, attrsJson: String?)

    @JvmStatic external fun nativeTracerBackendErrorTo(
        targetMask: Int,
        msg: String,
        component: Int,
        attrsJson: String?,
        dashboardLog: Boolean,
    )

    /**
     * The plain event takes parentHandle, while its To form takes targetMask instead; both share
     * name, component, category, attrsJson and dashboardLog.
     */
    @JvmStatic external fun nativeTracerEvent(
        name: String,
        component: Int,
        category: Int,
        attrsJson: String?,
        parentHandle: Long,
        dashboardLog: Boolean,
    )

    @JvmStatic external fun nativeTracerEventTo(
        targetMask: Int,
        name: String,
        component: Int,
        category: Int,
        attrsJson: String?,
        dashboardLog: Boolean,
    )

    /**
     * Returns a Long of the same type as parentHandle and the handle parameter of the end and info
     * calls below, so a span started here can be passed to them.
     */
    @JvmStatic external fun nativeTracerStartSpan(
        name: String,
        attrsJson: String?,
        parentHandle: Long,
        component: Int,
        category: Int,
        dashboardLog: Boolean,
    ): Long

    /**
     * The To form drops dashboardLog but keeps parentHandle, the reverse of nativeTracerEventTo,
     * which drops parentHandle.
     */
    @JvmStatic external fun nativeTracerStartSpanTo(
        targetMask: Int,
        name: String,
        attrsJson: String?,
        parentHandle: Long,
        component: Int,
        category: Int,
    ): Long

    /**
     * Takes an explicit success flag and an optional message; the error variant below needs
     * errorMsg and takes no category or dashboardLog.
     */
    @JvmStatic external fun nativeTracerEndSpan(
        handle: Long,
        category: Int,
        attrsJson: String?,
        success: Boolean,
        message: String?,
        dashboardLog: Boolean,
    )

    @JvmStatic external fun nativeTracerEndSpanWithError(
        handle: Long,
        errorMsg: String,
        attrsJson: String?,
    )

    /**
     * The result is nullable, so callers must handle null.
     */
    @JvmStatic external fun nativeTracerSpanInfo(handle: Long): String?

    @JvmStatic external fun nativeDefaultMode(): String

    /**
     * Defaults come back as raw types: mode and max resolution as Strings, multi-stream as a
     * Boolean.
     */
    @JvmStatic external fun nativeDefaultMultiStream(): Boolean

    @JvmStatic external fun nativeDefaultMaxResolution(): String

    @JvmStatic external fun nativeGetActiveVideoCodec(): String

    @JvmStatic external fun nativeGetAvailableVideoCodecs(): String

    @JvmStatic external fun nativeStreamRequestKeyframe()

    /**
     * NV12 poll: one luma plane plus one interleaved chroma plane, each with its own stride. It
     * returns Int and takes no lastVersion, so the Long sentinel above pairs with the I420 form
     * instead.
     */
    @JvmStatic external fun nativePollVideoPlaybackNV12(
        peerId: String,
        isShare: Boolean,
        yBuffer: ByteBuffer?,
        yStride: Int,
        uvBuffer: ByteBuffer?,
        uvStride: Int,
        bufWidth: Int,
        bufHeight: Int,
        outDims: IntArray?,
    ): Int

    /**
     * I420 poll: separate U and V planes, each with its own stride. It returns a Long so it can
     * report POLL_NO_NEW_FRAME, measured against the lastVersion passed in.
     */
    @JvmStatic external fun nativePollVideoPlaybackI420(
        peerId: String,
        isShare: Boolean,
        yBuffer: ByteBuffer?,
        yStride: Int,
        uBuffer: ByteBuffer?,
        uStride: Int,
        vBuffer: ByteBuffer?,
        vStride: Int,
        bufWidth: Int,
        bufHeight: Int,
        outDims: IntArray?,
        lastVersion: Long,
    ): Long

    @JvmStatic external fun nativeAudioPlaybackAvailable(): Int

    /**
     * Fills out starting at offset for count shorts, following the usual array, offset and length
     * convention; out is nullable at this boundary.
     */
    @JvmStatic external fun nativePullAudioPlayback(
        out: ShortArray?,
        offset: Int,
        count: Int,
    ): Int

    /**
     * This and nativeRegisterCallbacks are already called once by init; the Context variant below
     * is not called there.
     */
    @JvmStatic external fun nativeInitAndroid(): Boolean

    @JvmStatic external fun nativeInitAndroidContext(context: Context): Boolean

    @JvmStatic external fun nativeRegisterCallbacks(): Boolean

    /**
     * Accepts null for the EGL context.
     */
    @JvmStatic external fun nativeSetDecoderEglContext(context: EglBase.Context?): Boolean

    @JvmStatic external fun nativeTelemetrySetSessionId(sessionId: String): Int

    @JvmStatic external fun nativeTakeLastError(): String?

    /** The error catalogue keyed by code: {"<code>":{"code","name","message"}}. */
    @JvmStatic external fun nativeErrorCodesJson(): String

    @JvmStatic external fun nativeBuildId(): String

    /**
     * Stream and room-wide pause and resume take String ids or kinds and return Int results passed
     * straight through.
     */
    @JvmStatic external fun nativeStreamPause(consumerId: String): Int

    @JvmStatic external fun nativeStreamResume(consumerId: String): Int

    @JvmStatic external fun nativeSetCameraBitratePinKbps(kbps: Int)

    @JvmStatic external fun nativeRoomPauseAllStreams(kind: String): Int

    @JvmStatic external fun nativeRoomResumeAllStreams(kind: String): Int

    @JvmStatic external fun nativeRoomChangeTranslationLanguage(language: String): Int

    @JvmStatic external fun nativeRoomStopTranscription(): Int

    @JvmStatic external fun nativeRoomStopWhiteboard(): Int

    @JvmStatic external fun nativeRoomStopHls(): Int

    @JvmStatic external fun nativeRoomStopRecording(): Int

    @JvmStatic external fun nativeRoomSetAttributes(name: String, version: String): Int

    @JvmStatic external fun nativeRoomRespondEntry(peerId: String, decision: String): Int

    /**
     * Nullable, unlike the participant, attribute and pinned-participant getters, which return
     * non-null Strings.
     */
    @JvmStatic external fun nativeRoomGetActivePresenterId(): String?

    @JvmStatic external fun nativeInit(): Boolean

    @JvmStatic external fun nativeInitAudioTrack(): Boolean

    @JvmStatic external fun nativeGetMediaConfig(): String

    @JvmStatic external fun nativeGetNoiseConfig(): String

    /**
     * Config goes in as JSON text, and the Int result is returned as is; the getters above return
     * their JSON as non-null Strings.
     */
    @JvmStatic external fun nativeSetNoiseConfig(configJson: String): Int

    @JvmStatic external fun nativeSetAudioDevice(deviceId: String): Int

    @JvmStatic external fun nativeSetCameraDevice(deviceId: String, facing: String): Int

    @JvmStatic external fun nativeSetVideoTrackConfig(configJson: String): Int

    /**
     * Carries a String and an optional byte array together, with the reliable flag chosen per
     * call.
     */
    @JvmStatic external fun nativeRoomSend(text: String, bytes: ByteArray?, reliable: Boolean): Int

    /**
     * Only deviceInfoJson and extraConfigJson may be null; token, room id, name and both enable
     * flags are required.
     */
    @JvmStatic external fun nativeRoomJoin(token: String, roomId: String, name: String, micEnabled: Boolean, webcamEnabled: Boolean, deviceInfoJson: String?, extraConfigJson: String?): Int

    @JvmStatic external fun nativeRoomLeave(): Int

    @JvmStatic external fun nativeRoomGetParticipants(): String

    @JvmStatic external fun nativeRoomGetAttributes(): String

    @JvmStatic external fun nativeIsE2EEEnabled(): Boolean

    @JvmStatic external fun nativeSetE2EEAlgorithm(algorithm: Int): Int

    /**
     * Both the room-wide and the per-participant key setters accept null keys, while the algorithm
     * above goes in as an Int code.
     */
    @JvmStatic external fun nativeSetE2EEKey(key: String?): Int

    @JvmStatic external fun nativeSetE2EEParticipantKey(participantId: String, key: String?): Int

    @JvmStatic external fun nativeRatchetE2EEKey(): Int

    /**
     * A Boolean check, while the assert form below returns Int for a named method.
     */
    @JvmStatic external fun nativeRoomCanProduce(): Boolean

    @JvmStatic external fun nativeRoomAssertPublishAllowed(method: String): Int

    /**
     * mode is optional here, unlike nativeRoomChangeMode, which requires it.
     */
    @JvmStatic external fun nativeRoomSwitchTo(roomId: String, token: String, mode: String?): Int

    @JvmStatic external fun nativeRoomEnd(): Int

    /**
     * roomId is the only nullable argument.
     */
    @JvmStatic external fun nativeRoomHandleRelayRequestResponse(decision: String, peerId: String, roomId: String?): Int

    @JvmStatic external fun nativeRoomRequestMediaRelay(roomId: String, token: String, kindsJson: String): Int

    @JvmStatic external fun nativeRoomStopMediaRelay(roomId: String): Int

    /**
     * version may be null here, while nativeRoomSetAttributes requires one.
     */
    @JvmStatic external fun nativeRoomStartWhiteboard(version: String?): Int

    @JvmStatic external fun nativeRoomEnableRelayMedia(roomId: String, kind: String): Int

    @JvmStatic external fun nativeRoomDisableRelayMedia(roomId: String, kind: String): Int

    @JvmStatic external fun nativeRoomEnableAdaptiveSubscription(): Int

    @JvmStatic external fun nativeRoomDisableAdaptiveSubscription(): Int

    /**
     * Options and subscriptionId are optional; unsubscribing works per topic, with no
     * per-subscription form here.
     */
    @JvmStatic external fun nativePubsubSubscribe(topic: String, optionsJson: String?, subscriptionId: String?): Int

    @JvmStatic external fun nativePubsubUnsubscribeAll(topic: String): Int

    @JvmStatic external fun nativePubsubPublish(topic: String, message: String, configJson: String?, payloadJson: String?): Int

    @JvmStatic external fun nativePubsubGetMessagesForTopic(topic: String): String

    @JvmStatic external fun nativePubsubIsTransportUnavailable(): Int

    /**
     * A null value is allowed on set, and get may also return null.
     */
    @JvmStatic external fun nativeRealtimeStoreSet(key: String, value: String?): Int

    @JvmStatic external fun nativeRealtimeStoreGet(key: String): String?

    @JvmStatic external fun nativeRealtimeStoreObserve(key: String): Int

    @JvmStatic external fun nativeRealtimeStoreStopObserve(key: String): Int

    /**
     * Disable calls take no arguments. Enable comes in plain and WithMeta forms for mic, webcam
     * and screen share, while restore exists only for mic and webcam.
     */
    @JvmStatic external fun nativeRoomDisableMic(): Int

    @JvmStatic external fun nativeRoomDisableWebcam(): Int

    @JvmStatic external fun nativeRoomDisableScreenShare(): Int

    @JvmStatic external fun nativeRoomEnableMic(): Int

    /**
     * metaJson is nullable in each WithMeta form.
     */
    @JvmStatic external fun nativeRoomEnableMicWithMeta(metaJson: String?): Int

    @JvmStatic external fun nativeRoomRestoreMic(): Int

    @JvmStatic external fun nativeRoomRestoreMicWithMeta(metaJson: String?): Int

    @JvmStatic external fun nativeRoomEnableWebcam(): Int

    @JvmStatic external fun nativeRoomEnableWebcamWithMeta(metaJson: String?): Int

    @JvmStatic external fun nativeRoomRestoreWebcam(): Int

    @JvmStatic external fun nativeRoomRestoreWebcamWithMeta(metaJson: String?): Int

    @JvmStatic external fun nativeRoomEnableScreenShare(): Int

    @JvmStatic external fun nativeRoomEnableScreenShareWithMeta(metaJson: String?): Int

    @JvmStatic external fun nativeRoomNotifyNetworkLost(): Int

    @JvmStatic external fun nativeRoomNotifyNetworkAvailable(): Int

    /**
     * HLS requires configJson, recording allows every argument to be null, and livestream requires
     * both outputs and config.
     */
    @JvmStatic external fun nativeRoomStartHls(configJson: String, transcriptionJson: String?): Int

    @JvmStatic external fun nativeRoomStartRecording(webhookUrl: String?, awsDirPath: String?, configJson: String?, transcriptionJson: String?): Int

    @JvmStatic external fun nativeRoomStartLivestream(outputsJson: String, configJson: String): Int

    @JvmStatic external fun nativeRoomStopLivestream(): Int

    @JvmStatic external fun nativeRoomStartTranscription(configJson: String?): Int

    @JvmStatic external fun nativeRoomStartTranslation(configJson: String?): Int

    @JvmStatic external fun nativeRoomStopTranslation(): Int

    @JvmStatic external fun nativeRoomGetPinnedParticipants(): String

    @JvmStatic external fun nativeRoomRefreshConnection(): Int

    @JvmStatic external fun nativeRoomChangeMode(mode: String): Int

    /**
     * Takes quality as an Int layer, while the participant quality calls below take a String.
     */
    @JvmStatic external fun nativeRoomSetWebcamQuality(layer: Int): Int

    /**
     * shareContext is a Long, not an EglBase.Context, and capture and output sizes are passed as
     * separate pairs; the result is a String.
     */
    @JvmStatic external fun nativeEffectsInit(
        configJson: String?,
        shareContext: Long,
        capW: Int,
        capH: Int,
        outW: Int,
        outH: Int,
    ): String

    @JvmStatic external fun nativeEffectsShutdown()

    @JvmStatic external fun nativeEffectsGetAppliedConfig(): String

    /**
     * Both init and set answer with a String, and set accepts a null config.
     */
    @JvmStatic external fun nativeEffectsSetConfig(configJson: String?): String

    @JvmStatic external fun nativeEffectsSetPreviewRotation(degrees: Int)

    /**
     * Attach reports a Boolean, and detach takes no surface argument.
     */
    @JvmStatic external fun nativeEffectsAttachPreview(surface: Surface): Boolean

    @JvmStatic external fun nativeEffectsDetachPreview()

    @JvmStatic external fun nativeEffectsPublishFaceBox(
        cx: Float,
        cy: Float,
        w: Float,
        h: Float,
    )

    @JvmStatic external fun nativeEffectsGraphEnabled(): Boolean

    @JvmStatic external fun nativeEffectsStatsEnabled(): Boolean

    /**
     * The snapshot is nullable; stats can be switched with nativeSetEffectsStatsEnabled below.
     */
    @JvmStatic external fun nativeEffectsStatsSnapshot(): String?

    @JvmStatic external fun nativeEffectsStatsInjectDrop(kind: Int, count: Int)

    /**
     * Inspector snapshot and counts come back as non-null Strings, and capacity is set and read
     * through separate Int calls.
     */
    @JvmStatic external fun nativeInspectorSnapshotJson(): String

    @JvmStatic external fun nativeInspectorCountsJson(): String

    @JvmStatic external fun nativeInspectorSetCapacity(capacity: Int)

    @JvmStatic external fun nativeInspectorCapacity(): Int

    @JvmStatic external fun nativeInspectorClear()

    /**
     * The timestamp is in nanoseconds here, while the camera YUV and screen-share pushes below
     * take ptsUs, microseconds by name; mtx may be null.
     */
    @JvmStatic external fun nativeEffectsPushOesFrame(
        mtx: FloatArray?,
        rotation: Int,
        tsNanos: Long,
    ): Boolean

    @JvmStatic external fun nativeEffectsCameraTextureName(): Int

    /**
     * runEffectsSelfTest above calls EffectsGraph.selfTest, not this declaration.
     */
    @JvmStatic external fun nativeEffectsSelfTest(): String

    @JvmStatic external fun nativeSetEffectsStatsEnabled(enabled: Boolean)

    /**
     * Follows the three-plane layout of Android's YUV_420_888 images: each chroma plane has a row
     * stride and a pixel stride, which is how that format describes both planar and interleaved
     * chroma.
     */
    @JvmStatic external fun nativePushVideoCaptureYUV420_888(yBuffer: ByteBuffer?, yStride: Int, uBuffer: ByteBuffer?, uStride: Int, uPixelStride: Int, vBuffer: ByteBuffer?, vStride: Int, vPixelStride: Int, width: Int, height: Int, rotationDegrees: Int, ptsUs: Long): Int

    /**
     * Capture audio goes in as shorts, sliced by offset and count like the playback pull.
     */
    @JvmStatic external fun nativePushAudioCapture(samples: ShortArray?, offset: Int, count: Int): Int

    /**
     * Camera and screen-share setup share the same width, height, fps and Int codec shape.
     */
    @JvmStatic external fun nativeVideoInit(width: Int, height: Int, fps: Int, codec: Int): Int

    @JvmStatic external fun nativeScreenShareInit(width: Int, height: Int, fps: Int, codec: Int): Int

    /**
     * Screen share pushes NV12 with two planes, unlike the three-plane camera push above.
     */
    @JvmStatic external fun nativeScreenSharePushNV12(yBuffer: ByteBuffer?, yStride: Int, uvBuffer: ByteBuffer?, uvStride: Int, width: Int, height: Int, ptsUs: Long): Int

    @JvmStatic external fun nativeScreenShareStop(): Int

    @JvmStatic external fun nativeScreenShareSetEncodingProfile(profileName: String, multiStream: Boolean): Int

    /**
     * DTX, FEC and stereo each go as a Valid/On pair of Ints rather than a single Boolean, next to
     * bitrate, max playback rate and ptime as plain Ints.
     */
    @JvmStatic external fun nativeSetAudioEncoderConfig(bitrateKbps: Int, dtxValid: Int, dtxOn: Int, fecValid: Int, fecOn: Int, stereoValid: Int, stereoOn: Int, maxPlaybackRateHz: Int, ptimeMs: Int)

    @JvmStatic external fun nativeSetAudioEncoderProfile(profile: String): Int

    @JvmStatic external fun nativeSetVideoEncoderBackend(backend: Int)

    @JvmStatic external fun nativeGetScreenShareProfiles(): String

    /**
     * Run takes options JSON and returns a nullable String, and stop takes a timeout in
     * milliseconds.
     */
    @JvmStatic external fun nativePrecallRun(optionsJson: String): String?

    @JvmStatic external fun nativePrecallStop(timeoutMs: Long)

    @JvmStatic external fun nativePrecallMediaOpened(requestId: Long, replyJson: String)

    @JvmStatic external fun nativePrecallSetRoomInitialized(initialized: Boolean)

    /**
     * Fetch allows a null token, while upload requires one.
     */
    @JvmStatic external fun nativeFetchBase64File(url: String, token: String?): String?

    @JvmStatic external fun nativeUploadBase64File(base64Data: String, token: String, fileName: String): String?

    @JvmStatic external fun nativeParticipantEnableMic(peerId: String): Int

    @JvmStatic external fun nativeParticipantDisableMic(peerId: String): Int

    @JvmStatic external fun nativeParticipantEnableWebcam(peerId: String): Int

    @JvmStatic external fun nativeParticipantDisableWebcam(peerId: String): Int

    /**
     * Pin and unpin take a kind String alongside the peer id.
     */
    @JvmStatic external fun nativeParticipantPin(peerId: String, kind: String): Int

    @JvmStatic external fun nativeParticipantUnpin(peerId: String, kind: String): Int

    @JvmStatic external fun nativeParticipantSetQuality(peerId: String, quality: String): Int

    @JvmStatic external fun nativeParticipantSetScreenShareQuality(peerId: String, quality: String): Int

    @JvmStatic external fun nativeParticipantRemove(peerId: String): Int

    /**
     * The viewport size is given as two Ints per peer.
     */
    @JvmStatic external fun nativeParticipantSetViewPort(peerId: String, width: Int, height: Int): Int

    @JvmStatic external fun nativeParticipantStopConsumingWebcamStreams(peerId: String): Int

    @JvmStatic external fun nativeParticipantConsumeWebcamStreams(peerId: String): Int

    @JvmStatic external fun nativeParticipantStopConsumingMicStreams(peerId: String): Int

    @JvmStatic external fun nativeParticipantConsumeMicStreams(peerId: String): Int

    /**
     * Audio, video, share and share-audio stats may be null, while the transport stats getter
     * returns a non-null String.
     */
    @JvmStatic external fun nativeParticipantGetAudioStats(peerId: String): String?

    @JvmStatic external fun nativeParticipantGetVideoStats(peerId: String): String?

    @JvmStatic external fun nativeParticipantGetShareStats(peerId: String): String?

    @JvmStatic external fun nativeParticipantGetShareAudioStats(peerId: String): String?

    @JvmStatic external fun nativeParticipantGetTransportStats(peerId: String): String

    @JvmStatic external fun nativeCaptureParticipantImage(peerId: String, optionsJson: String?): String?

    @JvmStatic external fun nativeAcquireRemoteVideoTrack(peerId: String, isShare: Boolean): Long

    /**
     * Takes the Long returned by the acquire call above, the same value the release below takes,
     * and returns another Long derived from it.
     */
    @JvmStatic external fun nativeRemoteVideoTrackPtr(handle: Long): Long

    @JvmStatic external fun nativeReleaseRemoteVideoTrack(handle: Long)

    /**
     * Disable, flush and diagnostics take nothing and return nothing.
     */
    @JvmStatic external fun nativeDisableTelemetry()

    @JvmStatic external fun nativeTelemetryFlush()

    /**
     * Device metadata goes in as JSON with an Int result, while device load goes in as three raw
     * numbers with no result.
     */
    @JvmStatic external fun nativeTelemetrySetDeviceMetadata(json: String): Int

    @JvmStatic external fun nativeTelemetryPushDeviceLoad(thermalStatus: Int, headroom: Float, cpuPct: Float)

    @JvmStatic external fun nativeTelemetryDiagnostics()

}
