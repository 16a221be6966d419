// Stand-in for the device's speaker behind android.media.AudioTrack. Robolectric's own
// ShadowAudioTrack takes byte writes only, so a write of short[] samples (the SDK's playback loop
// writes 16-bit PCM that way) returns 0 and the track looks full forever. This shadow takes
// short[] writes as it takes byte writes: the samples are handed on as their little-endian bytes,
// so the playback head moves on by what was written. Registered in robolectric.properties with
// shadows=live.videosdk.stubs.ShadowSpeakerAudioTrack.
package live.videosdk.stubs;

import android.media.AudioTrack;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowSpeakerAudioTrack extends ShadowAudioTrack {

    /** Returns the shorts written, or the byte write's error code. */
    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
        byte[] bytes = new byte[sizeInShorts * 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(audioData, offsetInShorts, sizeInShorts);
        int written = native_write_byte(bytes, 0, bytes.length, format, isBlocking);
        return written < 0 ? written : written / 2;
    }
}
