package live.videosdk.rtc.android.lib.audio

import android.content.Context
import android.media.AudioManager
import live.videosdk.rtc.android.internal.logging.SdkLog

/**
 * Top-level coordinator for VideoSDK audio routing.
 *
 * Coordinates device inventory ([DeviceInventory]), device selection policy
 * ([DefaultDeviceSelectionPolicy]), OS route application ([AudioRouteApplier]),
 * and proximity management ([ProximityManager]).
 */
class AudioRoutingManager(context: Context) {

    fun interface Events {
        /**
         * Called after each routing evaluation with the active, selected and
         * available devices.
         */
        fun onAudioDeviceChanged(
            activeDevice: AudioDevice,
            selectedDevice: AudioDevice,
            availableDevices: Set<AudioDevice>
        )
    }

    /**
     * Listener for failed route applications.
     */
    fun interface OnAudioRouteFailedListener {
        fun onAudioRouteFailed(failedDevice: AudioDevice)
    }

    companion object {
        private const val TAG = "VSDK_Audio:Router"
    }

    /**
     * Keeps only the application context, so holding this manager does not keep an Activity alive.
     */
    private val context: Context = context.applicationContext
    private val audioManager: AudioManager =
        this.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val inventory = DeviceInventory(this.context)
    private val policy: DeviceSelectionPolicy = DefaultDeviceSelectionPolicy()
    /** Replaced by a fresh one in [stop], so a later [start] never routes through a destroyed applier. */
    private var applier: AudioRouteApplier = AudioRouteApplier.create(this.context)
    /**
     * A proximity change re-runs routing, and the policy reads isNear during resolve.
     */
    private val proximityManager = ProximityManager(this.context) { isNear ->
        SdkLog.d(TAG, "Proximity changed: isNear=$isNear")
        updateRouting()
    }

    /**
     * Written by the public API caller and read from callback threads, so it
     * is volatile.
     */
    @Volatile
    private var events: Events? = null

    /**
     * Guards against a double start, which would register the inventory and
     * applier callbacks twice.
     */
    private var isStarted = false
    /**
     * Last target chosen by updateRouting. It can differ from activeDevice, and notifyChange logs
     * that gap as drift.
     */
    var selectedDevice: AudioDevice = AudioDevice.NONE
        private set

    /**
     * User's manual device selection via selectDevice(). Cleared by
     * clearDeviceSelection() or when the preferred device is no longer
     * available.
     */
    private var userPreference: AudioDevice = AudioDevice.NONE

    /** Proximity sensor auto-switch toggle. */
    private var proximityEnabled = false

    /** External route-failure listener. */
    private var routeFailedExternalListener: OnAudioRouteFailedListener? = null

    /** Gate for active-device change logging. */
    private var previousActiveDevice: AudioDevice = AudioDevice.NONE

    /** Translates [AudioManager] MODE_* constants to readable names for log messages. */
    private fun modeToString(mode: Int): String {
        return when (mode) {
            AudioManager.MODE_NORMAL -> "NORMAL"
            AudioManager.MODE_RINGTONE -> "RINGTONE"
            AudioManager.MODE_IN_CALL -> "IN_CALL"
            AudioManager.MODE_IN_COMMUNICATION -> "IN_COMMUNICATION"
            else -> "UNKNOWN($mode)"
        }
    }

    /**
     * Evaluates device selection and applies the resulting route to the OS.
     */
    @Synchronized
    private fun updateRouting() {
        // Callbacks that arrive before start or after stop are ignored, so no route is applied
        // while stopped.
        if (!isStarted) return

        // 1. Gather current available hardware state
        val available = inventory.getAvailableDevices()

        // 2. Drop a preference for a device that is no longer available
        if (
            userPreference != AudioDevice.NONE &&
            userPreference !in available
        ) {
            SdkLog.d(TAG, "User preferred device $userPreference no longer available, clearing")
            userPreference = AudioDevice.NONE
        }
        // Read after the stale preference is dropped and passed to the policy unchanged.
        val lastExt = inventory.lastConnectedExternal

        // 3. Resolve final target based on policy and current state
        val target = policy.resolve(
            available = available,
            userPreference = userPreference,
            proximityEnabled = proximityEnabled,
            isNear = proximityManager.isNear,
            lastConnectedExternal = lastExt
        )

        SdkLog.d(
            TAG,
            "Routing: available=$available, userPref=$userPreference, lastExt=$lastExt, target=$target, current=$selectedDevice, mode=${modeToString(audioManager.mode)}"
        )

        // 4. Apply the route only when the target changes
        if (target != selectedDevice) {
            selectedDevice = target
            // A NONE target updates selectedDevice but calls no applier method, so the previously
            // applied route stays in place.
            if (target != AudioDevice.NONE) {
                applier.apply(target)
            }
        }

        // 5. Notify of the current state
        notifyChange(available)
    }

    /** Invokes the [events] callback with the current routing state. */
    private fun notifyChange(available: Set<AudioDevice>) {
        val active = applier.activeDevice
        // Log only when the applied device actually changes.
        if (active != previousActiveDevice) {
            SdkLog.d(TAG, "ACTIVE DEVICE CHANGED: $previousActiveDevice → $active")
            previousActiveDevice = active
        }
        // Warn when the selected and the active device diverge.
        if (active != selectedDevice) {
            SdkLog.w(TAG, "DRIFT: selected=${selectedDevice}, active=$active")
        }
        // Sent after every evaluation, even when nothing changed, so listeners can receive the
        // same state repeatedly.
        events?.onAudioDeviceChanged(active, selectedDevice, available)
    }

    // -------------------------------------------------------- Lifecycle

    /**
     * Starts routing. No-op if already started.
     */
    fun start(events: Events?) {
        if (isStarted) return

        SdkLog.d(TAG, "Starting AudioRoutingManager")

        // Set before isStarted so the first updateRouting below can already notify.
        this.events = events

        // Event integration
        inventory.setListener { updateRouting() }
        applier.setOnModeChangedListener {
            SdkLog.d(TAG, "OS mode changed — re-evaluating route")
            updateRouting()
        }

        // Route failure handling: remove the failed device from the
        // inventory and notify the external listener.
        applier.setOnRouteFailedListener { failedDevice ->
            SdkLog.w(TAG, "Route to $failedDevice failed — removing from available devices")
            inventory.markDeviceUnavailable(failedDevice)
            routeFailedExternalListener?.onAudioRouteFailed(failedDevice)
        }

        // Set before inventory.start so that a callback fired during start passes the isStarted
        // check in updateRouting.
        isStarted = true

        // Trigger initial calculation
        inventory.start()

        updateRouting()
    }

    /**
     * Stops routing and disconnects all monitors from the inventory layer.
     */
    fun stop() {
        if (!isStarted) return

        SdkLog.d(TAG, "Stopping AudioRoutingManager")

        // Listeners are detached before destroy, so teardown cannot trigger a mode or failure
        // callback that re-enters routing while isStarted is still true.
        applier.setOnModeChangedListener(null)
        applier.setOnRouteFailedListener(null)
        applier.destroy()
        applier = AudioRouteApplier.create(context)
        inventory.stop()
        // The proximity manager runs only while proximity is enabled, so it only needs stopping
        // then. The toggle goes off with it, so enabling it after a later start starts the sensor.
        if (proximityEnabled) {
            proximityManager.stop()
            proximityEnabled = false
        }
        events = null
        routeFailedExternalListener = null
        // Reset user preference and routing state on a full stop.
        userPreference = AudioDevice.NONE
        selectedDevice = AudioDevice.NONE
        isStarted = false
    }

    // -------------------------------------------------------- Control API

    /**
     * Sets the user's preferred audio device and re-evaluates routing. The
     * preference is cleared once the device is no longer available.
     */
    @Synchronized
    fun selectDevice(device: AudioDevice) {
        SdkLog.d(TAG, "User preference set to: $device")
        // A device that is not currently available is cleared again in the same call. For example,
        // selecting BLUETOOTH with none connected leaves the preference NONE.
        userPreference = device
        updateRouting()
    }

    /**
     * Clears the user's manual device selection, reverting to auto behavior.
     *
     * Synchronized with [updateRouting] so a concurrent inventory callback
     * cannot run between the clear and the re-evaluation.
     */
    @Synchronized
    fun clearDeviceSelection() {
        SdkLog.d(TAG, "User preference cleared")
        userPreference = AudioDevice.NONE
        updateRouting()
    }

    /**
     * Sets [device] as the fallback of [DefaultDeviceSelectionPolicy];
     * other policy implementations ignore this call.
     */
    @Synchronized
    fun setDefaultAudioDevice(device: AudioDevice) {
        // The smart cast works because policy is a val.
        if (policy is DefaultDeviceSelectionPolicy) {
            SdkLog.d(TAG, "Default fallback device set to: $device")
            policy.setDefaultFallback(device)
            updateRouting()
        }
    }

    /** Returns the device currently applied by the applier. */
    val activeDevice: AudioDevice
        get() = applier.activeDevice

    /**
     * Returns the currently available audio devices from the inventory.
     */
    val availableDevices: Set<AudioDevice>
        get() = inventory.getAvailableDevices()

    /** Returns the current [AudioManager] mode. */
    fun getMediaMode(): Int = audioManager.mode

    /**
     * Forces a specific [AudioManager] mode. No-op if already in [mode].
     */
    fun setMediaMode(mode: Int) {
        // Compared with the live AudioManager mode, not with the last forced value, so a mode
        // changed by the OS is forced again.
        val currentMode = audioManager.mode
        if (currentMode == mode) {
            SdkLog.d(TAG, "setMediaMode: already in ${modeToString(mode)}, skipping")
            return
        }
        SdkLog.d(TAG, "setMediaMode: ${modeToString(currentMode)} → ${modeToString(mode)}")
        applier.forceMode(mode)
    }

    /**
     * Enables or disables proximity-based auto-switch between earpiece and
     * speaker. No-op if already in the requested state.
     */
    fun setProximityEnabled(enabled: Boolean) {
        if (proximityEnabled == enabled) return

        SdkLog.d(TAG, "Proximity enabled: $enabled")
        proximityEnabled = enabled
        if (enabled) {
            proximityManager.start()
        } else {
            proximityManager.stop()
        }
        updateRouting()
    }

    /**
     * Sets the external listener notified when routing to a device fails.
     */
    fun setOnAudioRouteFailedListener(listener: OnAudioRouteFailedListener?) {
        routeFailedExternalListener = listener
    }

    /**
     * Forwards the Bluetooth permission-denied listener to the inventory layer.
     */
    fun setOnBluetoothPermissionDeniedListener(
        listener: BluetoothManager.PermissionDeniedListener?
    ) {
        inventory.setOnBluetoothPermissionDeniedListener(listener)
    }

    /**
     * Releases the currently applied route and resets the mode to
     * MODE_NORMAL while the manager keeps running. Proximity is disabled and
     * the user preference is cleared.
     */
    @Synchronized
    fun releaseRoute() {
        SdkLog.d(TAG, "Releasing route (manager stays running)")

        // Release and the mode reset happen before routing is re-evaluated. With selectedDevice
        // reset to NONE, the updateRouting below applies the policy target again whenever it is
        // not NONE.
        applier.release()
        applier.forceMode(AudioManager.MODE_NORMAL)
        // setProximityEnabled runs updateRouting itself when proximity was on. This re-enters the
        // same monitor, which the JVM allows, so it does not deadlock.
        setProximityEnabled(false)
        selectedDevice = AudioDevice.NONE

        // Clear the user's device preference.
        userPreference = AudioDevice.NONE
        updateRouting()
    }
}
