package live.videosdk.rtc.android.internal.audio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AudioDeviceEnumeratorTest {

    /** No audio output maps to a route (Robolectric reports none): an empty list and no default. */
    @Test
    fun noDevices() {
        val context = RuntimeEnvironment.getApplication()
        val devices = AudioDeviceEnumerator.listAudioDevices(context)
        assertTrue(devices.isEmpty())
        assertNull(AudioDeviceEnumerator.pickDefault(devices))
        assertEquals(emptyList<Any>(), AudioDeviceEnumerator.listVideoDevices(context))
    }
}
