/*
 * Checks the order in which DefaultDeviceSelectionPolicy picks an audio output: an available user
 * preference first, then the external device connected last, then wired before Bluetooth, then the
 * built-ins by the fallback setting. When proximity is on and the phone is near, the speaker is
 * swapped for the earpiece.
 */
package live.videosdk.rtc.android.lib.audio

import live.videosdk.rtc.android.lib.audio.AudioDevice.BLUETOOTH
import live.videosdk.rtc.android.lib.audio.AudioDevice.EARPIECE
import live.videosdk.rtc.android.lib.audio.AudioDevice.NONE
import live.videosdk.rtc.android.lib.audio.AudioDevice.SPEAKER_PHONE
import live.videosdk.rtc.android.lib.audio.AudioDevice.WIRED_HEADSET
import org.junit.Assert.assertEquals
import org.junit.Test

class DefaultDeviceSelectionPolicyTest {

    /**
     * JUnit builds a new instance for each test method, so the setDefaultFallback call in one test
     * does not reach the others.
     */
    private val policy = DefaultDeviceSelectionPolicy()
    private val all = setOf(SPEAKER_PHONE, EARPIECE, WIRED_HEADSET, BLUETOOTH)

    /**
     * Defaults every argument to the plain case: all four devices, no preference, proximity off
     * and not near, and no last external device.
     */
    private fun resolve(
        available: Set<AudioDevice> = all,
        preference: AudioDevice = NONE,
        proximity: Boolean = false,
        near: Boolean = false,
        lastExternal: AudioDevice? = null,
    ) = policy.resolve(available, preference, proximity, near, lastExternal)

    @Test
    fun userChoiceWinsWhileAvailable() {
        // An available earpiece preference beats a Bluetooth headset that was connected last.
        assertEquals(EARPIECE, resolve(preference = EARPIECE, lastExternal = BLUETOOTH))
        // A preference for an unavailable device is passed over, and the wired headset is chosen
        // from what remains.
        assertEquals(WIRED_HEADSET, resolve(available = all - BLUETOOTH, preference = BLUETOOTH))
    }

    @Test
    fun headsetConnectedLastWinsThenWiredThenBluetooth() {
        assertEquals(BLUETOOTH, resolve(lastExternal = BLUETOOTH))
        // With no last external device, wired comes before Bluetooth.
        assertEquals(WIRED_HEADSET, resolve(lastExternal = null))
        // A last external device that is no longer available is skipped, leaving Bluetooth.
        assertEquals(BLUETOOTH, resolve(available = setOf(SPEAKER_PHONE, BLUETOOTH), lastExternal = WIRED_HEADSET))
    }

    @Test
    fun builtInsFollowTheFallback() {
        // With only built-ins the speaker is the default fallback until
        // setDefaultFallback(EARPIECE) changes it; a missing fallback device yields the built-in
        // that is there, and an empty set yields NONE.
        assertEquals(SPEAKER_PHONE, resolve(available = setOf(SPEAKER_PHONE, EARPIECE)))
        policy.setDefaultFallback(EARPIECE)
        assertEquals(EARPIECE, resolve(available = setOf(SPEAKER_PHONE, EARPIECE)))
        assertEquals(SPEAKER_PHONE, resolve(available = setOf(SPEAKER_PHONE)))
        assertEquals(NONE, resolve(available = emptySet()))
    }

    @Test
    fun nearWithProximityTurnsTheSpeakerIntoTheEarpiece() {
        val builtIns = setOf(SPEAKER_PHONE, EARPIECE)
        assertEquals(EARPIECE, resolve(available = builtIns, proximity = true, near = true))
        // Near with proximity on overrides even a speaker preference, but both flags are needed:
        // either one alone keeps the speaker.
        assertEquals(EARPIECE, resolve(available = builtIns, preference = SPEAKER_PHONE, proximity = true, near = true))
        assertEquals(SPEAKER_PHONE, resolve(available = builtIns, proximity = false, near = true))
        assertEquals(SPEAKER_PHONE, resolve(available = builtIns, proximity = true, near = false))
        // The swap touches only the speaker, so a wired headset still wins as usual.
        assertEquals(WIRED_HEADSET, resolve(proximity = true, near = true))
    }
}
