/*
 * Holds the process-wide entry point for the SDK: initialize() binds an application context to the
 * native bridge once, sets up audio routing, audio-device callbacks and activity-lifecycle
 * callbacks, and creates a single VideoSDKClient whose init runs asynchronously on initScope. Most
 * later calls depend on that order: the device queries return empty results and the routing calls
 * do nothing while appContext is null, while room and pre-call APIs throw until a client exists.
 * Shared mutable state lives in this object's fields: the selected and captured devices, the key
 * provider, the effects JSON and the routing manager. Track creation, room creation, end-to-end
 * key handling, video effects and logging controls read that state and forward it to
 * VideoSDKBridge.
 */
package live.videosdk.rtc.android

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioDeviceCallback
import android.media.AudioManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject
import live.videosdk.rtc.android.internal.audio.AudioDeviceEnumerator
import live.videosdk.rtc.android.internal.ffi.VideoSDKBridge
import live.videosdk.rtc.android.internal.ffi.VideoSDKClient
import live.videosdk.rtc.android.internal.logging.SdkLog
import live.videosdk.rtc.android.internal.render.RendererBootstrap
import live.videosdk.rtc.android.internal.telemetry.DeviceLoadPump
import live.videosdk.rtc.android.lib.AppRTCAudioManager
import live.videosdk.rtc.android.lib.BitrateMode
import live.videosdk.rtc.android.lib.Errors
import live.videosdk.rtc.android.lib.Mode
import live.videosdk.rtc.android.lib.NoiseConfig
import live.videosdk.rtc.android.lib.VideoSDKError
import live.videosdk.rtc.android.lib.VideoSDKException
import live.videosdk.rtc.android.lib.audio.AudioRouteApplier
import live.videosdk.rtc.android.lib.audio.AudioRoutingManager
import live.videosdk.rtc.android.lib.e2ee.BaseKeyProvider
import live.videosdk.rtc.android.lib.tracing.InspectorOutput
import live.videosdk.rtc.android.lib.tracing.LogLevel
import live.videosdk.rtc.android.lib.tracing.SdkTracer
import live.videosdk.rtc.android.listeners.AudioDeviceChangeEvent
import live.videosdk.rtc.android.listeners.VideoFrameProcessor
import live.videosdk.rtc.android.mediaDevice.CameraDeviceInfo
import live.videosdk.rtc.android.mediaDevice.DeviceInfo
import live.videosdk.rtc.android.mediaDevice.FacingMode
import live.videosdk.rtc.android.mediaDevice.MicrophoneDeviceInfo
import live.videosdk.rtc.android.model.VideoEffectsConfig
import live.videosdk.rtc.android.permission.Permission
import live.videosdk.rtc.android.permission.PermissionHandler
import live.videosdk.rtc.android.permission.Permissions
import live.videosdk.rtc.android.precall.PreCallTestOptions
import live.videosdk.rtc.android.precall.PreCallTestResult
import live.videosdk.rtc.android.precall.PreCallTestRunner
import unnamed.CaptureDimensions

object VideoSDK {

    private const val TAG = "Compat.VideoSDK"

    /**
     * A SupervisorJob scope, so one failed launched job (such as a throwing client init) does not
     * cancel the scope or later launches on it.
     */
    internal val initScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @Volatile private var client: VideoSDKClient? = null
    /**
     * Set only inside initialize() and always to the application context. Most device and routing
     * methods treat null here as "not initialized" and return empty, null or false instead of
     * throwing.
     */
    internal var appContext: Context? = null

    internal var roomActivity: Activity? = null

    /**
     * Both this field and audioRoutingManager are assigned the same instance wherever they are set
     * in this object. When a manager exists, route selection goes through it instead of
     * routeApplier.
     */
    @Volatile private var routingManager: AudioRoutingManager? = null

    /**
     * Used only when no routing manager exists. It is created lazily by applyAudioDevice or
     * getActiveAudioDevice and then reused.
     */
    @Volatile private var routeApplier: AudioRouteApplier? = null
    /**
     * Non-null once the main-looper callback is registered; registerAudioDeviceCallback uses this
     * as its once-only guard.
     */
    private var audioDeviceCallback: AudioDeviceCallback? = null

    @Volatile internal var audioRoutingManager: AudioRoutingManager? = null
    internal var audioDeviceChangeEvent: AudioDeviceChangeEvent? = null

    @Volatile internal var videoFrameProcessor: VideoFrameProcessor? = null
    /**
     * The public setter is private; external callers replace the value only through
     * setScreenFlash().
     */
    @Volatile internal var screenFlash: ScreenFlash? = null; private set

    /**
     * Holds the last track built by createScreenShareVideoTrack, including the consent Intent it
     * carries.
     */
    @Volatile internal var pendingScreenShareTrack: CustomStreamTrack? = null

    /**
     * The camera reported by getSelectedVideoDevice. It is set by the app through
     * setSelectedVideoDevice or by recordCapturedVideoDevice.
     */
    private var selectedVideoDevice: CameraDeviceInfo? = null
    /**
     * The camera actually opened by the last capture. resolveCreatedVideoDevice falls back to it,
     * and clearCapturedVideoDevice resets it.
     */
    private var capturedVideoDevice: CameraDeviceInfo? = null
    /**
     * The current microphone or route selection. It is filled lazily with
     * AudioDeviceEnumerator.pickDefault and replaced whenever the routing callbacks report a new
     * device.
     */
    private var selectedAudioDevice: MicrophoneDeviceInfo? = null

    internal var audioManager: AppRTCAudioManager =
        AppRTCAudioManager()

    internal var enableActivityLifecycle: Boolean = true

    internal var keyProvider: BaseKeyProvider? = null

    /**
     * Keeps the last JSON sent by setVideoEffects so other code can read it back through
     * videoEffectsConfigJson(), even when the native call failed.
     */
    @Volatile private var videoEffectsJson: String? = null

    private var logLevel: LogLevel = LogLevel.INFO
    private var maintainerLogcatEnabled: Boolean = true

    private var telemetryEnabled: Boolean = true
    var inspectorOutput: InspectorOutput? = null
        private set

    /**
     * Built on first access and then cached, so getErrorCodes returns the same JSONObject instance
     * on every call.
     */
    private val errorCodesCache: JSONObject by lazy {
        // Fallback table built from the typed error codes when the core has none.
        val synthErrorCodesJson = {
            VideoSDKError.ALL.fold(JSONObject()) { obj, err ->
                obj.put(
                    err.code.toString(),
                    JSONObject()
                        .put("code", err.code)
                        .put("name", err.name)
                        .put("message", err.message)
                        .put("stack", JSONObject.NULL),
                )
            }
        }
        // A throw from the native call and a null result are both turned into null here, so either
        // case takes the fallback branch.
        val raw = runCatching { VideoSDKBridge.nativeErrorCodesJson() }.getOrNull()
        // A literal "{}" counts as empty, so a core that returns no codes still yields the table
        // built from VideoSDKError.ALL.
        if (raw == null || raw == "{}") {
            SdkLog.w(TAG, "nativeErrorCodesJson missing/empty; using typed ErrorCode table")
            synthErrorCodesJson()
        } else {
            // Text that is not valid JSON also falls back to the typed table instead of
            // propagating a JSONException.
            runCatching { JSONObject(raw) }.getOrElse { synthErrorCodesJson() }
        }
    }

    /**
     * Safe to call more than once: context-bound setup and client creation each use a
     * double-checked null test under the object lock, so each runs at most once per process. The
     * build-id log line is written on every call. Client init is launched asynchronously, so this
     * returns before VideoSDKClient has finished initializing.
     */
    fun initialize(context: Context) {
        SdkLog.d(TAG, "initialize() -> launched")
        if (appContext == null) {
            synchronized(this) {
                if (appContext == null) {

                    appContext = context.applicationContext
                    // The native side gets the application context before the decoder EGL context
                    // and audio callbacks are set up below.
                    val ok = VideoSDKBridge.nativeInitAndroidContext(context.applicationContext)
                    SdkLog.d(TAG, "nativeInitAndroidContext -> $ok")
                    handDecoderEglContext()
                    registerAudioDeviceCallback(context.applicationContext)
                    wireAudioRoutingManager(context.applicationContext)
                    registerActivityLifecycleCallbacks(context.applicationContext)
                    // Effects statistics are opt-in through a system property or a global setting,
                    // and the flag is checked only on the first successful initialize.
                    if (effectsStatsFlag(context.applicationContext)) {
                        try { VideoSDKBridge.nativeSetEffectsStatsEnabled(true) } catch (_: Throwable) {}
                        // The pump is created and started only when the stats flag is on.
                        // startDeviceLoadPump and stopDeviceLoadPump do nothing while it is null.
                        deviceLoadPump = DeviceLoadPump(context.applicationContext).also { it.start() }
                        SdkLog.i(TAG, "videosdk.effects.stats ON — pipeline measurement enabled")
                    }
                }
            }
        }
        // Wrapped in runCatching so that a missing or failing native symbol does not abort
        // initialize.
        runCatching { SdkLog.i(TAG, "VSDK_BUILD_ID=${VideoSDKBridge.nativeBuildId()}") }
        if (client == null) {
            synchronized(this) {
                if (client == null) {
                    val c = VideoSDKClient(context.applicationContext)
                    // Published before init completes, so client() succeeds right away even while
                    // initializeClient is still running.
                    client = c

                    initScope.launch {
                        try {
                            // Failures are only logged. The client stays assigned, and nothing
                            // here calls initializeClient again.
                            initializeClient(c)
                            SdkLog.d(TAG, "client.init() done")
                        } catch (e: Throwable) {
                            SdkLog.w(TAG, "client.init() failed", e)
                        }
                    }
                }
            }
        }
    }

    /**
     * A failure to obtain RendererBootstrap.eglContext is logged and tolerated; per the log text,
     * remote video then decodes to byte buffers.
     */
    private fun handDecoderEglContext() {
        runCatching { RendererBootstrap.eglContext }
            .onSuccess {
                Log.i(
                    "VideoSDK.Compat.VideoSDK",
                    "decoder egl context -> ${VideoSDKBridge.nativeSetDecoderEglContext(it)}",
                )
            }
            .onFailure {
                Log.w(
                    "VideoSDK.Compat.VideoSDK",
                    "decoder egl context not created; remote video decodes to byte buffers",
                    it,
                )
            }
    }

    /**
     * The system property wins if it is "1" or "true" (any case). Otherwise the Settings.Global
     * value is tested the same way. For example, a property of "TRUE" returns true without reading
     * settings, and a missing setting (null) returns false.
     */
    private fun effectsStatsFlag(context: Context): Boolean {
        val prop = runCatching { System.getProperty("videosdk.effects.stats") }.getOrNull()
        if (prop != null && (prop == "1" || prop.equals("true", true))) return true
        val glb = runCatching {
            Settings.Global.getString(context.contentResolver, "videosdk_effects_stats")
        }.getOrNull()
        return glb == "1" || glb.equals("true", true)
    }

    private var deviceLoadPump: DeviceLoadPump? = null

    /**
     * Restarts the pump if one was created during initialize; otherwise it does nothing.
     */
    internal fun startDeviceLoadPump() { deviceLoadPump?.start() }

    internal fun stopDeviceLoadPump() { deviceLoadPump?.stop() }
    /**
     * Guards registerActivityLifecycleCallbacks so the process-level callbacks are registered only
     * once.
     */
    @Volatile private var lifecycleCallbacks: Application.ActivityLifecycleCallbacks? = null

    /**
     * Recomputes the microphone list and reports it to the listener. The stored selection is kept
     * only while a device with the same deviceId is still listed; otherwise pickDefault chooses
     * one and it becomes the new selection. For example, if the stored device is no longer in the
     * list, the default pick replaces it.
     */
    internal fun fireAudioDeviceChange() {

        val list = getMics()
        val sel = selectedAudioDevice?.takeIf { list.any { m -> m.deviceId == it.deviceId } }
            ?: AudioDeviceEnumerator.pickDefault(list).also { selectedAudioDevice = it }
        SdkLog.d("AudioRoute", "fireAudioDeviceChange selected=${sel?.label} available=${list.map { it.label }}")

        // Exceptions thrown by the app's listener are swallowed, so a faulty listener cannot break
        // the routing callbacks that call this method.
        runCatching { audioDeviceChangeEvent?.onAudioDeviceChanged(sel, list) }
    }

    private fun registerAudioDeviceCallback(ctx: Context) {
        if (audioDeviceCallback != null) return
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        // The callback is delivered on the main looper regardless of which thread called
        // initialize.
        val handler = Handler(Looper.getMainLooper())
        val cb = AudioDeviceRouteCallback()
        am.registerAudioDeviceCallback(cb, handler)
        audioDeviceCallback = cb
        SdkLog.d("AudioRoute", "registered AudioDeviceCallback")
    }

    private fun wireAudioRoutingManager(ctx: Context) {
        // Only one manager is built here. If routingManagerOrCreate already created one, no
        // listeners are attached and start is not called from here.
        if (routingManager != null) return
        val mgr = AudioRoutingManager(ctx)
        routingManager = mgr
        audioRoutingManager = mgr
        SdkLog.d(TAG, "AudioRoutingManager created")

        // Route failures and denied Bluetooth permission are reported as typed errors to the room
        // returned by Room.activeRoom(), if there is one; with no active room they are dropped.
        mgr.setOnAudioRouteFailedListener { _ ->
            Errors.getErrors(VideoSDKError.ERROR_BLUETOOTH_AUDIO_ROUTE_FAILED.code)
                ?.let { Room.activeRoom()?.emitError(it) }
        }
        mgr.setOnBluetoothPermissionDeniedListener {
            Errors.getErrors(VideoSDKError.ERROR_BLUETOOTH_PERMISSION_DENIED.code)
                ?.let { Room.activeRoom()?.emitError(it) }
        }
        // Each route change becomes the selected microphone, using the new device's name as both
        // label and id, and is then pushed to the listener.
        mgr.start { _, newDevice, _ ->
            selectedAudioDevice = MicrophoneDeviceInfo(newDevice.name, newDevice.name)
            fireAudioDeviceChange()
        }
    }

    private fun registerActivityLifecycleCallbacks(ctx: Context) {
        // Registered once per process; they act only while enableActivityLifecycle is set.
        if (lifecycleCallbacks != null) return
        // The lifecycle callbacks need an Application. In any other case registration is skipped,
        // and no retry happens on later initialize calls.
        val app = ctx.applicationContext as? Application ?: run {
            SdkLog.w(TAG, "registerActivityLifecycleCallbacks: ctx is not Application — skipping")
            return
        }
        val cb = CamLifecycleCallbacks()
        app.registerActivityLifecycleCallbacks(cb)
        lifecycleCallbacks = cb
        SdkLog.d(TAG, "ActivityLifecycleCallbacks registered (process-level)")
    }

    /**
     * Shares the object lock with stopNetworkWatch, so start and stop cannot interleave. A second
     * start while a callback is registered does nothing.
     */
    @Synchronized
    internal fun startNetworkWatch() {
        if (networkCallback != null) return
        val cm = appContext?.getSystemService(ConnectivityManager::class.java) ?: return
        val callback = NetworkWatchCallback(cm)
        // The field is set only after registration succeeds, so a failed registration leaves the
        // watch stoppable and lets a later start retry.
        try { cm.registerDefaultNetworkCallback(callback); networkCallback = callback }
        catch (e: Throwable) { SdkLog.w(TAG, "network callback not registered", e) }
    }

    @Synchronized
    internal fun stopNetworkWatch() {
        // The field is cleared before unregistering, so even if unregistering throws (which
        // runCatching swallows), a later startNetworkWatch can register a fresh callback.
        networkCallback?.let { cb ->
            networkCallback = null
            runCatching {
                appContext?.getSystemService(ConnectivityManager::class.java)
                    ?.unregisterNetworkCallback(cb)
            }
        }
    }

    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * A non-null listener is called immediately with the current list and selection, picking a
     * default first if none is selected yet. Passing null only clears the stored listener.
     */
    internal fun setAudioDeviceChangeListener(audioDeviceChangeEvent: AudioDeviceChangeEvent?) {
        SdkLog.d(TAG, "setAudioDeviceChangeListener(${if (audioDeviceChangeEvent == null) "null" else "<set>"})")
        VideoSDK.audioDeviceChangeEvent = audioDeviceChangeEvent

        if (audioDeviceChangeEvent != null) {
            val list = getMics()
            if (selectedAudioDevice == null) selectedAudioDevice = AudioDeviceEnumerator.pickDefault(list)
            audioDeviceChangeEvent.onAudioDeviceChanged(selectedAudioDevice, list)
        }
    }

    /**
     * Returns false only when the SDK is not initialized. With a routing manager, the selection
     * and change event are expected to come from the manager's route callback set up in
     * wireAudioRoutingManager. Without one, the standalone applier routes and this method updates
     * the selection and fires the event itself.
     */
    internal fun applyAudioDevice(device: AppRTCAudioManager.AudioDevice): Boolean {
        val ctx = appContext
        if (ctx == null) {
            SdkLog.w("AudioRoute", "applyAudioDevice($device) ignored — appContext null")
            return false
        }
        val internalDevice = device.toInternal()
        val mgr = routingManager
        if (mgr != null) {
            mgr.selectDevice(internalDevice)
            return true
        }
        val applier = routeApplier ?: AudioRouteApplier.create(ctx).also { routeApplier = it }
        applier.apply(internalDevice)
        selectedAudioDevice = MicrophoneDeviceInfo(device.name, device.name)
        fireAudioDeviceChange()
        return true
    }

    /**
     * Stores the Activity without any check; the reference is kept until replaced.
     */
    fun setActivityForLifeCycle(activity: Activity) {
        SdkLog.d(TAG, "setActivityForLifeCycle(${activity.javaClass.simpleName})")
        roomActivity = activity
    }

    /**
     * Stored locally for getLogLevel and forwarded to SdkTracer, which applies it.
     */
    fun setLogLevel(level: LogLevel = LogLevel.INFO) {
        SdkLog.d(TAG, "setLogLevel($level) -> propagating to SdkTracer + native")
        logLevel = level
        SdkTracer.setLogLevel(level)
    }

    /**
     * Idempotent under the object lock: at most one InspectorOutput is registered at a time.
     */
    fun enableInspector() {
        synchronized(this) {
            if (inspectorOutput == null) {
                val output = InspectorOutput()
                SdkTracer.registerOutput(output)
                inspectorOutput = output
            }
        }
    }

    /**
     * Unregisters and forgets the current output. Calling it when none is registered does nothing.
     */
    fun disableInspector() {
        synchronized(this) {
            inspectorOutput?.let { output ->
                SdkTracer.unregisterOutput(output)
                inspectorOutput = null
            }
        }
    }

    /**
     * Only sets the flag; unlike disableTelemetry it makes no native call.
     */
    fun enableTelemetry() {
        SdkLog.d(TAG, "enableTelemetry() — auto-init by Rust core; flag stored")
        telemetryEnabled = true
    }

    fun disableTelemetry() {
        SdkLog.i(TAG, "disableTelemetry()")
        VideoSDKBridge.nativeDisableTelemetry()
        telemetryEnabled = false
    }

    fun isTelemetryEnabled(): Boolean {
        SdkLog.v(TAG, "isTelemetryEnabled() -> $telemetryEnabled")
        return telemetryEnabled
    }

    /**
     * Replaces the provider, then pushes its state to native: the algorithm selector, the shared
     * key decoded as UTF-8 (skipped when sharedKey is null), and then each entry of keyMap. Native
     * return codes are only logged. reapplyKeyProvider calls this again to restore the same state.
     */
    fun setKeyProvider(provider: BaseKeyProvider) {
        SdkLog.d(TAG, "setKeyProvider(provider=<set>)")
        keyProvider = provider

        VideoSDKBridge.nativeSetE2EEAlgorithm(0)
        provider.sharedKey?.toString(Charsets.UTF_8)?.let { keyStr ->
            val ok = VideoSDKBridge.nativeSetE2EEKey(keyStr)
            SdkLog.i(TAG, "setKeyProvider -> nativeSetE2EEKey(len=${keyStr.length}) rc=$ok")
        }

        for ((participantId, key) in provider.keyMap) {
            val ok = VideoSDKBridge.nativeSetE2EEParticipantKey(participantId, key)
            SdkLog.i(TAG, "setKeyProvider -> nativeSetE2EEParticipantKey($participantId) rc=$ok")
        }
    }

    /**
     * Clearing the native shared key with null turns end-to-end encryption off, per the log line
     * below.
     */
    fun removeKeyProvider() {
        SdkLog.d(TAG, "removeKeyProvider()")
        keyProvider = null

        VideoSDKBridge.nativeSetE2EEKey(null)
        SdkLog.i(TAG, "removeKeyProvider -> nativeSetE2EEKey(null) (E2EE disabled)")
    }

    /**
     * Needs a provider set first, otherwise it throws ERROR_INVALID_PARAMETER. A null key removes
     * the participant from keyMap and is also passed to native as null. A non-null key is stored
     * and pushed.
     */
    fun setParticipantKey(participantId: String, key: String?) {
        SdkLog.d(TAG, "setParticipantKey($participantId, key=${if (key == null) "null" else "<set>"})")
        val provider = keyProvider
            ?: throw VideoSDKException(
                VideoSDKError.ERROR_INVALID_PARAMETER.code,
                VideoSDKError.ERROR_INVALID_PARAMETER.name,
                "Call VideoSDK.setKeyProvider() before setParticipantKey().",
            )

        if (key == null) provider.keyMap.remove(participantId)
        else provider.keyMap[participantId] = key

        val ok = VideoSDKBridge.nativeSetE2EEParticipantKey(participantId, key)
        SdkLog.i(TAG, "setParticipantKey -> nativeSetE2EEParticipantKey($participantId) rc=$ok")
    }

    /**
     * Only updates the local keyMap; no native call is made here.
     */
    internal fun dropParticipantKey(participantId: String) {
        val provider = keyProvider ?: return
        if (provider.keyMap.isEmpty()) return
        if (provider.keyMap.remove(participantId) != null) {
            SdkLog.d(TAG, "dropParticipantKey($participantId) -> removed")
        }
    }

    /**
     * With no provider, the native shared key is cleared. Otherwise the whole provider is pushed
     * again through setKeyProvider, and failures are logged instead of thrown.
     */
    internal fun reapplyKeyProvider() {
        val provider = keyProvider
        if (provider == null) {
            runCatching { VideoSDKBridge.nativeSetE2EEKey(null) }
            return
        }
        runCatching { setKeyProvider(provider) }.onFailure {
            SdkLog.w(TAG, "reapplyKeyProvider failed", it)
        }
    }

    fun getKeyProvider(): BaseKeyProvider? {
        SdkLog.v(TAG, "getKeyProvider() -> ${if (keyProvider == null) "null" else "<set>"}")
        return keyProvider
    }

    /**
     * Empties only the in-memory keyMap, doing nothing when there is no provider or the map is
     * already empty.
     */
    internal fun clearParticipantKeys() {
        val provider = keyProvider ?: return
        if (provider.keyMap.isEmpty()) return
        SdkLog.d(TAG, "clearParticipantKeys() -> dropping ${provider.keyMap.size} key(s)")
        provider.keyMap.clear()
    }

    fun getLogLevel(): LogLevel {
        SdkLog.v(TAG, "getLogLevel() -> $logLevel")
        return logLevel
    }

    /**
     * The listener is installed before the native call so no forwarded line is missed. If the
     * native symbol is absent (UnsatisfiedLinkError), the listener is removed again and false is
     * returned; other exceptions are not caught.
     */
    fun enableLogForwarding(listener: (tag: String, message: String) -> Unit): Boolean {
        live.videosdk.rtc.android.internal.ffi.sdkLogListener = listener
        return try {
            VideoSDKBridge.nativeTracerEnableConsoleForwarding()
            true
        } catch (e: UnsatisfiedLinkError) {
            live.videosdk.rtc.android.internal.ffi.sdkLogListener = null
            SdkLog.e(
                TAG,
                "enableLogForwarding: the loaded libvideosdk_android.so has no " +
                    "nativeTracerEnableConsoleForwarding symbol — rebuild the core " +
                    "(platforms/android/build-rust.sh) and re-vendor the .so into " +
                    "zn-android-sdk/src/main/jniLibs/",
                e
            )
            false
        }
    }

    /**
     * Native failures are ignored, and the listener is cleared either way.
     */
    fun disableLogForwarding() {
        runCatching { VideoSDKBridge.nativeTracerDisableConsoleForwarding() }
        live.videosdk.rtc.android.internal.ffi.sdkLogListener = null
    }

    /**
     * The flag is cleared even if the native call fails, so isMaintainerLogcatEnabled reports the
     * requested state rather than the native one.
     */
    fun disableLogcatForMaintainer() {
        SdkLog.d(TAG, "disableLogcatForMaintainer() -> unregistering AndroidLogcatOutput")
        maintainerLogcatEnabled = false
        runCatching { VideoSDKBridge.nativeTracerDisableMaintainerLogcat() }
            .onFailure { SdkLog.w(TAG, "disableLogcatForMaintainer: native call failed", it) }
    }

    fun isMaintainerLogcatEnabled(): Boolean {
        SdkLog.v(TAG, "isMaintainerLogcatEnabled() -> $maintainerLogcatEnabled")
        return maintainerLogcatEnabled
    }

    /**
     * Any native or parse failure yields an empty JSONObject instead of an exception.
     */
    fun getAppliedVideoEffectsConfig(): JSONObject = runCatching {
        JSONObject(VideoSDKBridge.nativeEffectsGetAppliedConfig())
    }.getOrElse { JSONObject() }

    /**
     * The JSON is stored before the native call, so a later read of videoEffectsConfigJson()
     * returns it even when the core is not reachable. In that case the method returns an empty
     * JSONObject.
     */
    fun setVideoEffects(config: VideoEffectsConfig): JSONObject {
        val json = config.toJson().toString()
        videoEffectsJson = json
        SdkLog.i(TAG, "setVideoEffects($config)")
        return runCatching { JSONObject(VideoSDKBridge.nativeEffectsSetConfig(json)) }
            .getOrElse {
                SdkLog.w(TAG, "setVideoEffects: core not reachable", it)
                JSONObject()
            }
    }

    internal fun videoEffectsConfigJson(): String? = videoEffectsJson

    /**
     * Forwards the box to native. Failures, including a missing symbol, are silently ignored.
     */
    fun publishFramingSubject(cx: Float, cy: Float, width: Float, height: Float) {
        runCatching { VideoSDKBridge.nativeEffectsPublishFaceBox(cx, cy, width, height) }
    }

    /**
     * Answers true unless there is positive evidence of no input device. The system feature flag,
     * a missing AudioManager and a throwing device query all give true; only an empty
     * GET_DEVICES_INPUTS list gives false.
     */
    internal fun hasMicrophone(context: Context): Boolean {
        if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) return true
        val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return true
        return try {
            am.getDevices(AudioManager.GET_DEVICES_INPUTS).isNotEmpty()
        } catch (_: Throwable) {

            true
        }
    }

    /**
     * Fails fast with IllegalStateException before initialize. The coroutine then suspends until
     * the continuation handed to PreCallTestResultHandler is resumed, and cancelling the caller
     * runs PreCallStopAction on the started test.
     */
    suspend fun runPreCallTest(
        options: PreCallTestOptions,
        onStatsChange: ((Map<String, Any?>) -> Unit)? = null,
    ): PreCallTestResult {
        requirePreCallClient()
        return suspendCancellableCoroutine { cont ->
            val test = PreCallTestRunner.start(
                options = options,
                onStats = if (onStatsChange != null) PreCallQualityHandler(PreCallTestRunner) { quality ->
                    // The quality's own JSON, one map entry per top-level key.
                    val json = JSONObject(quality.toString())
                    // Each top-level key of the quality JSON becomes one map entry. For example,
                    // {"a":1,"b":{...}} gives two entries, with the nested object left as a
                    // JSONObject value.
                    onStatsChange(json.keys().asSequence().associateWith { json.opt(it) })
                } else null,
                onOutcome = PreCallTestResultHandler(cont, options),
            )
            cont.invokeOnCancellation(PreCallStopAction(test))
        }
    }

    /**
     * Stops the camera and microphone tracks of a result that are not the very instances the
     * caller supplied in options (compared by reference), so devices opened only by the test are
     * released. Errors from stop() are ignored.
     */
    internal fun releaseUntakenPreCallTracks(
        result: PreCallTestResult,
        options: PreCallTestOptions,
    ) {
        listOfNotNull(result.camera?.track, result.microphone?.track)
            .filter { it !== options.videoTrack && it !== options.audioTrack }
            .forEach {
                SdkLog.w(TAG, "pre-call result was discarded — stopping the device it opened")
                runCatching { it.stop() }
            }
    }

    fun stopPreCallTest() {
        SdkLog.d(TAG, "stopPreCallTest()")
        PreCallTestRunner.stopActive()
    }

    private fun requirePreCallClient() {
        checkNotNull(client) { "VideoSDK.initialize(context) must be called before runPreCallTest" }
    }

    /**
     * Reads the default camera profile from Config. A missing profile gives 0x0 at 0 fps, and each
     * missing field inside a present profile also defaults to 0.
     */
    internal fun defaultCameraCaptureDims(): CaptureDimensions {
        val profile = Config.getVideoProfiles().optJSONObject(DEFAULT_CAMERA_ENCODER_CONFIG)
            ?: return CaptureDimensions(0, 0, 0)
        return CaptureDimensions(
            width = profile.optInt("width", 0),
            height = profile.optInt("height", 0),
            frameRate = profile.optInt("frameRate", 0),
        )
    }

    /**
     * Delegates to the routing manager, creating one if needed. The direct AudioManager.setMode
     * path runs only when no manager is returned, and any exception it throws is logged.
     */
    fun setMediaMode(mode: Int) {
        SdkLog.d(TAG, "setMediaMode($mode)")
        val mgr = routingManagerOrCreate()
        if (mgr != null) { mgr.setMediaMode(mode); return }
        val ctx = appContext
        if (ctx == null) {
            SdkLog.w(TAG, "setMediaMode: appContext null — call initialize() first")
            return
        }
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        runCatching { am?.setMode(mode) }
            .onFailure { SdkLog.w(TAG, "setMediaMode threw", it) }
    }

    fun setProximityEnabled(enabled: Boolean) {
        SdkLog.d(TAG, "setProximityEnabled($enabled)")
        routingManagerOrCreate()?.setProximityEnabled(enabled)
    }

    /**
     * Returns null only before initialize. The unlocked read is the fast path, and the read and
     * creation under the object lock keep two concurrent callers from building two managers.
     */
    internal fun routingManagerOrCreate(): AudioRoutingManager? {
        val ctx = appContext ?: return null
        routingManager?.let { return it }
        synchronized(this) {
            var mgr = routingManager
            if (mgr == null) {
                mgr = AudioRoutingManager(ctx)
                routingManager = mgr
                audioRoutingManager = mgr
                SdkLog.d(TAG, "AudioRoutingManager created")
            }
            return mgr
        }
    }

    internal fun appContextOrNull() = appContext

    fun setScreenFlash(flash: ScreenFlash?) {
        screenFlash = flash
    }

    /**
     * Stores the overrides as given, with no validation; the latest call wins.
     */
    fun setSdkInfo(name: String, version: String) {
        sdkNameOverride = name
        sdkVersionOverride = version
    }
    internal var sdkNameOverride: String? = null
    internal var sdkVersionOverride: String? = null

    /**
     * Returns an empty list before initialize; otherwise the list is fetched fresh on each call,
     * with no caching.
     */
    fun getCameras(): List<CameraDeviceInfo> {
        val ctx = appContext
        if (ctx == null) {
            SdkLog.v(TAG, "getCameras() -> 0 devices (appContext null)")
            return emptyList()
        }
        val list = AudioDeviceEnumerator.listVideoDevices(ctx)
        SdkLog.v(TAG, "getCameras() -> ${list.size} devices")
        return list
    }

    fun getMics(): List<MicrophoneDeviceInfo> {
        val ctx = appContext
        if (ctx == null) {
            SdkLog.v(TAG, "getMics() -> 0 devices (appContext null)")
            return emptyList()
        }
        val list = AudioDeviceEnumerator.listAudioDevices(ctx)
        SdkLog.v(TAG, "getMics() -> ${list.size} devices")
        return list
    }

    /**
     * Lazily fills the selection with pickDefault on first read, but only once a context exists.
     * Before initialize it returns null and leaves the field unset.
     */
    fun getSelectedAudioDevice(): MicrophoneDeviceInfo? {

        if (selectedAudioDevice == null && appContext != null) {
            selectedAudioDevice = AudioDeviceEnumerator.pickDefault(getMics())
        }
        SdkLog.v(TAG, "getSelectedAudioDevice() -> ${selectedAudioDevice?.label ?: "null"}")
        return selectedAudioDevice
    }

    fun getSelectedVideoDevice(): CameraDeviceInfo? {
        SdkLog.v(TAG, "getSelectedVideoDevice() -> ${selectedVideoDevice ?: "null"}")
        return selectedVideoDevice
    }

    /**
     * Reads the live route rather than the stored selection. Before initialize it returns null,
     * and it may create and cache the standalone applier as a side effect.
     */
    fun getActiveAudioDevice(): MicrophoneDeviceInfo? {
        val ctx = appContext
        if (ctx == null) {
            SdkLog.v(TAG, "getActiveAudioDevice() -> null (appContext null)")
            return null
        }
        // The routing manager's applier is the one that routes; a lone applier only when none runs.
        val active = routingManager?.activeDevice
            ?: (routeApplier ?: AudioRouteApplier.create(ctx).also { routeApplier = it }).activeDevice
        SdkLog.v(TAG, "getActiveAudioDevice() -> ${active.name}")
        return MicrophoneDeviceInfo(active.name, active.name)
    }

    fun getErrorCodes(): JSONObject {
        SdkLog.v(TAG, "getErrorCodes() -> ${errorCodesCache.length()} codes")
        return errorCodesCache
    }

    /**
     * Calls native on every read, with no caching; a missing native library surfaces as an
     * exception here.
     */
    val buildId: String get() = VideoSDKBridge.nativeBuildId()

    fun setSelectedVideoDevice(selectedVideoDevice: CameraDeviceInfo) {
        SdkLog.d(TAG, "setSelectedVideoDevice($selectedVideoDevice)")
        VideoSDK.selectedVideoDevice = selectedVideoDevice
    }

    /**
     * Prefers the enumerated camera whose deviceId matches. Otherwise it builds one labelled
     * "Camera <id>" whose facing is parsed with the case-sensitive FacingMode.valueOf; for
     * example, "front" parses but "FRONT" gives null facing. Both the selected and captured
     * devices are updated, and the active room, if any, is told too.
     */
    internal fun recordCapturedVideoDevice(deviceId: String, facingMode: String) {
        val ctx = appContext
        val matched = ctx?.let {
            AudioDeviceEnumerator.listVideoDevices(it).firstOrNull { d -> d.deviceId == deviceId }
        }
        val device = matched ?: CameraDeviceInfo(
            label = "Camera $deviceId",
            deviceId = deviceId,
            facingMode = runCatching { FacingMode.valueOf(facingMode) }.getOrNull(),
        )
        selectedVideoDevice = device
        capturedVideoDevice = device
        SdkLog.d(TAG, "recordCapturedVideoDevice(deviceId=$deviceId, facing=$facingMode)")

        Room.activeRoom()?.recordCapturedVideoDevice(deviceId, facingMode)
    }

    internal fun clearCapturedVideoDevice() { capturedVideoDevice = null }

    /**
     * An explicit device always wins. Otherwise the last captured camera is returned only if its
     * facing equals resolvedFacing, and null is returned in any other case. For example, with
     * nothing provided, a captured front camera and resolvedFacing front, the captured camera is
     * returned; with resolvedFacing back, the result is null.
     */
    internal fun resolveCreatedVideoDevice(
        provided: CameraDeviceInfo?,
        resolvedFacing: FacingMode?,
    ): CameraDeviceInfo? {
        if (provided != null) return provided
        val captured = capturedVideoDevice
        return if (captured != null && captured.facingMode == resolvedFacing) captured else provided
    }

    fun createRoom(
        roomId: String,
        token: String,
        participantName: String? = null,
        micEnabled: Boolean = true,
        camEnabled: Boolean = true,
        participantId: String? = null,
        mode: Mode? = null,
        multiStream: Boolean? = null,
        customCameraTrack: CustomStreamTrack? = null,
        customMicrophoneTrack: CustomStreamTrack? = null,
        metaData: JSONObject? = null,
        signalingBaseUrl: String? = null,
        preferredProtocol: PreferredProtocol? = null,
        codecSwitchEnabled: Boolean = true,
        enableBatching: Boolean = true,
        translationLanguage: String? = null,
        speakingLanguage: String? = null,
        maxResolution: MaxResolution? = null,
        defaultCamera: FacingMode = FacingMode.front,
        autoConsume: Boolean = true,
        dynaCast: Boolean = false,
    ): Room {
        SdkLog.d(
            TAG,
            "createRoom(roomId=$roomId, name=$participantName, mic=$micEnabled, cam=$camEnabled" +
                ", multiStream=$multiStream, codecSwitch=$codecSwitchEnabled" +
                ", batching=$enableBatching, maxResolution=$maxResolution" +
                ", defaultCamera=$defaultCamera" +
                ", autoConsume=$autoConsume, dynaCast=$dynaCast) -> Room"
        )
        // Fetched before validation, so a call made before initialize throws IllegalStateException
        // even when the arguments are also invalid.
        val c = client()
        // roomId is checked before token, so when both are empty the error names roomId.
        listOf(roomId to "roomId", token to "token").forEach { (value, p) ->
            if (value.length <= 0) {
                throw VideoSDKException(
                    VideoSDKError.ERROR_INVALID_PARAMETER.code,
                    VideoSDKError.ERROR_INVALID_PARAMETER.name,
                    "'$p' is empty, please provide it in createRoom.",
                )
            }
        }

        // Replay state left from any earlier room on this shared client is reset before the new
        // Room is built.
        c.resetEventReplay()

        // A failure to mark the room as initialized in native is only logged; room creation
        // continues.
        runCatching { VideoSDKBridge.nativePrecallSetRoomInitialized(true) }
            .onFailure { SdkLog.w(TAG, "nativePrecallSetRoomInitialized failed: $it") }
        return Room(
            nativeClient = c,
            token = token,
            roomId = roomId,
            name = if (participantName.isNullOrEmpty()) null else participantName,
            participantId = participantId,
            micEnabled = micEnabled,
            webcamEnabled = camEnabled,
            multiStream = multiStream,
            mode = mode,
            metaData = metaData,
            signalingBaseUrl = signalingBaseUrl,
            translationEnabledLanguages = translationLanguage,
            translationSpokenLanguages = speakingLanguage,
            preferredProtocol = preferredProtocol?.name,
            customCameraVideoTrack = customCameraTrack,
            customMicrophoneAudioTrack = customMicrophoneTrack,
            enableBatching = enableBatching,
            codecSwitchEnabled = codecSwitchEnabled,
            maxResolution = maxResolution,
            defaultCamera = defaultCamera,
            autoConsuming = autoConsume,
            dynacast = dynaCast,
        )
    }

    /**
     * Runs on the IO dispatcher and defaults the codec to VP8 when none is given. The fully
     * qualified call resolves to the package-level function rather than this member, which would
     * otherwise call itself.
     */
    suspend fun createCameraVideoTrack(
        encoderConfig: CustomCameraTrackConfig? = null,
        facingMode: FacingMode? = null,
        multiStream: Boolean = true,
        cameraId: String? = null,
        maxLayer: EncodingLayer? = null,
        bitrateMode: BitrateMode? = null,
        codec: VideoCodec? = null,
    ): CustomStreamTrack? = withContext(Dispatchers.IO) {
        SdkLog.d(TAG, "createCameraVideoTrack(encoder=$encoderConfig, facing=$facingMode, multiStream=$multiStream)")

        live.videosdk.rtc.android.createCameraVideoTrack(
            encoderConfig,
            facingMode,
            maxLayer,
            bitrateMode,
            cameraId,
            multiStream,
            codec ?: VideoCodec.VP8,
        )
    }

    /**
     * Runs on the IO dispatcher; note that the package-level function takes microphoneId first,
     * unlike this method's parameter order.
     */
    suspend fun createMicrophoneAudioTrack(
        encoderConfig: CustomMicrophoneTrackConfig? = null,
        microphoneId: String? = null,
        noiseConfig: NoiseConfig? = null,
    ): CustomStreamTrack? = withContext(Dispatchers.IO) {
        SdkLog.d(TAG, "createMicrophoneAudioTrack(encoder=$encoderConfig, deviceId=${microphoneId ?: "null"})")

        live.videosdk.rtc.android.createMicrophoneAudioTrack(microphoneId, encoderConfig, noiseConfig)
    }

    /**
     * The checks run in a fixed order: missing profiles, then an unknown encoder id, then a null
     * consent Intent. A bad config is therefore still reported through failTrackCreation even when
     * data is null, while a null Intent alone only logs a warning and returns null.
     */
    fun createScreenShareVideoTrack(
        encoderConfig: String? = null,
        data: Intent?,
        multiStream: Boolean = false,
        withAudio: Boolean = false,
    ): CustomStreamTrack? {
        // A null or empty encoderConfig falls back to the default screen-share profile key.
        val id = encoderConfig?.takeIf { it.isNotEmpty() } ?: DEFAULT_SCREENSHARE_ENCODER_CONFIG
        val profiles = Config.getScreenShareProfiles()
        if (profiles.length() == 0) {
            failTrackCreation(
                VideoSDKError.ERROR_MEDIA_NOT_READY,
                where = "createScreenShareVideoTrack()",
                message = "screen-share profiles are unavailable: the VideoSDK native " +
                    "library is not loaded, or is too old to serve them. Check that an " +
                    "up-to-date libvideosdk_android.so is packaged.",
            )
            return null
        }
        val profile = profiles.optJSONObject(id) ?: run {
            failTrackCreation(VideoSDKError.ERROR_INVALID_CUSTOM_TRACK_CONFIG,
                where = "createScreenShareVideoTrack()",
                message = invalidEncoderConfig(id, profiles.keys().asSequence().toList()))
            return null
        }

        if (data == null) {
            SdkLog.w(TAG, "createScreenShareVideoTrack(data=null) — consent cancelled, returning null")
            return null
        }
        val capW = profile.optInt("width", 0)
        val capH = profile.optInt("height", 0)
        SdkLog.d(
            TAG,
            "createScreenShareVideoTrack(encoder=$id, multiStream=$multiStream, withAudio=$withAudio" +
                ", capture=${capW}x$capH, data=<set>)",
        )
        val track = CustomStreamTrack(
            encoderConfig = id,
            multiStream = multiStream,
            width = capW,
            height = capH,
            screenShareIntent = data,
            withAudio = withAudio,
        )
        // Only the latest track is kept; each successful call overwrites the previous pending
        // track.
        pendingScreenShareTrack = track
        return track
    }

    /**
     * Cameras come first, then microphones. The list is empty before initialize.
     */
    fun getDevices(): List<DeviceInfo> {
        val ctx = appContext ?: return emptyList()
        return (AudioDeviceEnumerator.listVideoDevices(ctx) + AudioDeviceEnumerator.listAudioDevices(ctx))
    }

    /**
     * Uses the given context, else the application context. With neither, it returns without
     * checking. A missing grant throws the camera or microphone access error, chosen by the video
     * flag.
     */
    internal fun requireCapturePermission(
        ctx: Context?,
        permission: String,
        video: Boolean,
        where: String,
    ) {
        val useCtx = ctx ?: appContextOrNull() ?: return
        val granted = useCtx.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
        if (!granted) {
            throw trackCreationFailure(
                if (video) VideoSDKError.ERROR_CAMERA_ACCESS_DENIED_OR_DISMISSED
                else VideoSDKError.ERROR_MICROPHONE_ACCESS_DENIED_OR_DISMISSED,
                where,
            )
        }
    }

    /**
     * Logs and builds the exception without throwing it; callers throw the returned value
     * themselves, as requireCapturePermission does.
     */
    internal fun trackCreationFailure(
        error: VideoSDKError,
        where: String,
        message: String = error.message,
    ): VideoSDKException {
        SdkLog.e(TAG, "$where -> throws ${error.name} (${error.code}): $message")
        return VideoSDKException(error.code, error.name, message)
    }

    private fun invalidEncoderConfig(config: String, valid: Collection<String>): String =
        "Invalid encoderConfig \"$config\". Supported: ${valid.joinToString(", ")}."

    /**
     * Reports the failure to the active room, if any, with the message overriding the one in
     * error.toJson(), and then returns null so callers can simply return its result. Its return
     * value goes unused in createScreenShareVideoTrack, which returns null itself.
     */
    private fun failTrackCreation(
        error: VideoSDKError,
        where: String,
        message: String = error.message,
    ): CustomStreamTrack? {
        SdkLog.e(TAG, "$where -> null, ${error.name} (${error.code}): $message")
        val room = Room.activeRoom()
        if (room != null) room.emitError(error.toJson().put("message", message))
        return null
    }

    /**
     * Throws IllegalStateException before initialize has created a client; clientOrNull gives the
     * same value without throwing.
     */
    internal fun client(): VideoSDKClient = client
        ?: error("VideoSDK.initialize(context) must be called before any room API")

    internal fun clientOrNull(): VideoSDKClient? = client

    enum class PreferredProtocol { UDP_ONLY, UDP_OVER_TCP, TCP_ONLY }

    private const val DEFAULT_CAMERA_ENCODER_CONFIG = "h720p_w1280p"

    private const val DEFAULT_AUDIO_ENCODER_CONFIG = "speech_standard"

    private const val DEFAULT_SCREENSHARE_ENCODER_CONFIG = "h720p_15fps"

    fun setEnableActivityLifecycle(enableActivityLifecycle: Boolean) {
        SdkLog.d(TAG, "setEnableActivityLifecycle($enableActivityLifecycle)")
        VideoSDK.enableActivityLifecycle = enableActivityLifecycle
    }

    /**
     * Each Permission is expanded into Android manifest names before delegating to
     * Permissions.check. For example, [audio, video] becomes MODIFY_AUDIO_SETTINGS, RECORD_AUDIO
     * and CAMERA, three entries in all.
     */
    fun checkPermissions(
         context: Context,
         permission: List<Permission>,
         rationale: String? = null,
         options: Permissions.Options? = null,
         permissionHandler: PermissionHandler,
    ) {
        val manifestPermissions = buildList<String> {
            for (p in permission) addAll(manifestPermissionsFor(p))
        }.toTypedArray()
        SdkLog.d(TAG, "checkPermissions(perms=${permission.size} -> ${manifestPermissions.size})")
        Permissions.check(context, manifestPermissions, rationale, options, permissionHandler)
    }

    private fun manifestPermissionsFor(p: Permission): List<String> = when (p) {
        Permission.audio -> listOf(
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.RECORD_AUDIO,
        )
        Permission.video -> listOf(Manifest.permission.CAMERA)

        // BLUETOOTH_CONNECT is a runtime permission only from API level 31 (S). Below that,
        // bluetooth adds nothing to the request.
        Permission.bluetooth ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                listOf(Manifest.permission.BLUETOOTH_CONNECT)
            else
                emptyList()
    }
}
