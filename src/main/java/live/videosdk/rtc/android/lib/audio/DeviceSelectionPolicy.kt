package live.videosdk.rtc.android.lib.audio

/**
 * Chooses the output to route to from the current state. [AudioRoutingManager] asks it after
 * every change and applies the answer; [AudioDevice.NONE] means nothing can be routed to.
 */
interface DeviceSelectionPolicy {
    fun resolve(
        available: Set<AudioDevice>,
        userPreference: AudioDevice,
        proximityEnabled: Boolean,
        isNear: Boolean,
        lastConnectedExternal: AudioDevice?
    ): AudioDevice
}
