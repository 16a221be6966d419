/*
 * Exercises static helpers reached through ConnectCallNotifier: URI truncation, border-style and
 * use-case lookup, a scale computed on two floats packed into a long, output-config creation,
 * reference detaching, a priority schedule and encoder registration.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.util.Size;

import java.io.Closeable;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectCallNotifierTest {
    /**
     * Puts high's bits in the upper 32 bits and low's in the lower 32, the layout that minScale
     * takes and returns; the mask stops low's sign bit from spreading into the upper half.
     */
    private static long pack(float high, float low) {
        return ((long) Float.floatToRawIntBits(high) << 32) | (Float.floatToRawIntBits(low) & 0xffffffffL);
    }

    @Test
    public void truncateUriCutsAfterThirtyChars() {
        // This string is exactly 30 characters long, so it comes back unchanged; a longer one
        // keeps its first 30 and gains "...".
        String thirty = "content://media/ext/images/123";
        assertEquals(thirty, ConnectCallNotifier.truncateUri(Uri.parse(thirty)));
        assertEquals(thirty + "...", ConnectCallNotifier.truncateUri(Uri.parse(thirty + "4567/name.jpg")));
    }

    @Test
    public void parseBorderStyleIgnoresCase() {
        // A name matches in any case, and an unknown name such as "double" gives null.
        assertEquals(BorderStyle.DOTTED, ConnectCallNotifier.parseBorderStyle("DOTTED"));
        assertEquals(BorderStyle.DASHED, ConnectCallNotifier.parseBorderStyle("dashed"));
        assertEquals(BorderStyle.SOLID, ConnectCallNotifier.parseBorderStyle("Solid"));
        assertNull(ConnectCallNotifier.parseBorderStyle("double"));
    }

    @Test
    public void useCaseTypeNamesEachKind() {
        // Each use-case class maps to its own type, and null maps to UNDEFINED.
        assertEquals(UseCaseType.PREVIEW, ConnectCallNotifier.useCaseType(new PreviewUseCase()));
        assertEquals(UseCaseType.IMAGE_ANALYSIS, ConnectCallNotifier.useCaseType(new ImageAnalysisUseCase()));
        assertEquals(UseCaseType.VIDEO_CAPTURE, ConnectCallNotifier.useCaseType(new VideoCaptureUseCase()));
        assertEquals(UseCaseType.STREAM_SHARING, ConnectCallNotifier.useCaseType(new StreamSharingUseCase()));
        assertEquals(UseCaseType.UNDEFINED, ConnectCallNotifier.useCaseType(null));
    }

    @Test
    public void minScaleShrinksOnlyWhatDoesNotFit() {
        // 100x50 already fits inside 200x100, so the scale stays 1 even though doubling would also
        // fit.
        assertEquals(pack(1f, 1f), ConnectCallNotifier.CODE_1.minScale(pack(100f, 50f), pack(200f, 100f)));
        // 400x100 into 200x100: the width decides, 0.5 on both axes.
        assertEquals(pack(0.5f, 0.5f), ConnectCallNotifier.CODE_1.minScale(pack(400f, 100f), pack(200f, 100f)));
    }

    @Test
    public void createOutputConfigAppliesDefaultsMask() {
        Size size = new Size(640, 480);
        OutputStateCallback callback = new OutputStateCallback() { };
        // With surface group 3 and mask 0x48, a DefaultOutputConfig comes back without the
        // callback but with the given size, held by reference.
        OutputConfig config = ConnectCallNotifier.createOutputConfig(3, 0x48, callback, null, null, null, size, "cam", OutputKind.PRIMARY);
        DefaultOutputConfig byDefault = (DefaultOutputConfig) config;
        assertNull(byDefault.stateCallback);
        assertSame(size, byDefault.initialSurfaceSize);
        assertEquals(3, byDefault.surfaceGroupId);

        // Robolectric runs SDK 35, where the API 35 kinds are accepted.
        TypedOutputConfig typed = (TypedOutputConfig) ConnectCallNotifier.createOutputConfig(1, 0, callback, null, null, null, size, "cam", OutputKind.API35_SECONDARY);
        assertEquals(OutputKind.API35_SECONDARY, typed.kind);
        assertSame(callback, typed.stateCallback);
        // A null kind gives no config and throws IllegalStateException.
        assertThrows(IllegalStateException.class,
                () -> ConnectCallNotifier.createOutputConfig(1, 0, callback, null, null, null, size, "cam", null));
    }

    @Test
    public void detachAndCloseKeepsOnlyTheHoldersInnerRef() {
        boolean[] released = new boolean[1];
        // inner is wrapped by holder, which outer wraps in turn.
        CloseableRef inner = new CloseableRef((Closeable) () -> released[0] = true);
        RefHolder holder = new RefHolder();
        holder.ref = inner;
        CloseableRef outer = new CloseableRef(holder);

        // outer is closed and a new valid ref is returned; the resource is released only once both
        // inner and the detached ref are closed.
        CloseableRef detached = ConnectCallNotifier.detachAndClose(outer);
        assertFalse(CloseableRef.isValid(outer));
        assertTrue(CloseableRef.isValid(detached));
        inner.close();
        assertFalse(released[0]);
        detached.close();
        assertTrue(released[0]);

        // A ref whose value is not a holder gives null but is closed all the same.
        CloseableRef plain = new CloseableRef("not a holder");
        assertNull(ConnectCallNotifier.detachAndClose(plain));
        assertFalse(CloseableRef.isValid(plain));
    }

    @Test
    public void scheduleCoversEveryPriority() {
        // Size equals the enum's value count, so every priority has a timing; HIGHEST waits 1000
        // ms, and VERY_LOW waits 86400000 ms (24 hours) with DEVICE_IDLE as its only flag.
        PrioritySchedule schedule = (PrioritySchedule) ConnectCallNotifier.CODE_7.get();
        assertEquals(EventPriority.values().length, schedule.timings.size());
        assertEquals(1000L, schedule.timings.get(EventPriority.HIGHEST).delta);
        PriorityTiming veryLow = schedule.timings.get(EventPriority.VERY_LOW);
        assertEquals(86400000L, veryLow.delta);
        assertEquals(Collections.singleton(ScheduleFlag.DEVICE_IDLE), veryLow.flags);
    }

    @Test
    public void registerConvertersRegistersEveryType() {
        EncoderRegistry registry = new EncoderRegistry();
        // Registration puts 200 types in the registry, and the two samples show a type mapped to
        // its encoder's INSTANCE.
        ConnectCallNotifier.CODE_1.registerConverters(registry);
        assertEquals(200, registry.encoders.size());
        assertSame(ScaleMathEncoder.INSTANCE, registry.encoders.get(ScaleMath.class));
        assertSame(EncodableType200Encoder.INSTANCE, registry.encoders.get(EncodableType200.class));
    }
}
