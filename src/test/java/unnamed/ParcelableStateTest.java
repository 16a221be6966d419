/*
 * Round-trips a ParcelableState through an Android Parcel under Robolectric. It checks that every
 * field set before writing comes back, and that fields left unset come back null. It also checks
 * that reading consumes exactly the bytes the write produced.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelableStateTest {
    @Test
    public void comesBackFromAParcelWithItsFields() {
        ParcelableState state = new ParcelableState();
        state.kind = 3;
        state.label = "label";
        state.version = 7;
        state.points = new Point[] {new Point(1, 2), new Point(3, 4)};
        state.extraParcelableC = new ParcelableTypeC();
        state.rawBytes = new byte[] {9, 8};
        state.enabled = true;
        state.scale = 1.5;
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // A sentinel written after the state lets the test prove, once reading ends, that
        // createFromParcel stopped at the right position.
        parcel.writeInt(42);
        parcel.setDataPosition(0);

        ParcelableState read = ParcelableState.CREATOR.createFromParcel(parcel);

        // The sentinel reads back as 42 only if the reader took exactly as many bytes as
        // writeToParcel wrote.
        assertEquals(42, parcel.readInt());
        assertEquals(3, read.kind);
        assertEquals("label", read.label);
        // title and extraParcelableA were never set, so they are expected to survive the trip as
        // null rather than as empty or default objects.
        assertNull(read.title);
        assertEquals(7, read.version);
        assertArrayEquals(state.points, read.points);
        assertNotNull(read.extraParcelableC);
        assertNull(read.extraParcelableA);
        assertArrayEquals(state.rawBytes, read.rawBytes);
        assertTrue(read.enabled);
        // A delta of 0 demands the exact double, since it is expected to be written and read bit
        // for bit.
        assertEquals(1.5, read.scale, 0);
        parcel.recycle();
    }
}
