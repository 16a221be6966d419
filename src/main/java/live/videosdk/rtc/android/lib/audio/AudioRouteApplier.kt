package live.videosdk.rtc.android.lib.audio

import android.content.Context
import android.os.Build

/**
 * Strategy interface for applying audio routing decisions.
 *
 * Two implementations exist:
 *  - [ModernRouteApplier] for API 31+
 *  - [LegacyRouteApplier] below API 31
 *
 * Instantiate via [AudioRouteApplier.create], which creates only the
 * implementation matching the runtime SDK version.
 */
interface AudioRouteApplier {

    companion object {

        /**
         * Build.VERSION_CODES.S is API 31. Devices at or above it get ModernRouteApplier and all
         * others get LegacyRouteApplier. Each call constructs only one implementation and returns
         * a new instance.
         */
        fun create(context: Context): AudioRouteApplier {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                ModernRouteApplier(context)
            } else {
                LegacyRouteApplier(context)
            }
        }
    }

    /**
     * Applies the route for [device].
     */
    fun apply(device: AudioDevice)

    /**
     * Releases the currently applied route.
     */
    fun release()

    /**
     * Forces the audio mode to [mode], one of the AudioManager MODE_*
     * constants.
     */
    fun forceMode(mode: Int)

    /**
     * The device that is currently applied.
     */
    val activeDevice: AudioDevice

    /**
     * Registers a callback invoked when the audio mode changes. Pass `null`
     * to deregister.
     */
    fun setOnModeChangedListener(listener: (() -> Unit)?)

    /**
     * Registers a callback invoked when routing to a device fails. Pass
     * `null` to deregister.
     */
    fun setOnRouteFailedListener(listener: ((AudioDevice) -> Unit)?)

    /**
     * Full cleanup of the applier.
     */
    fun destroy()
}
