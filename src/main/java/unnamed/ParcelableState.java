/*
 * Serializes its public fields into a Parcel as one block of numbered entries; CREATOR, built by
 * ParcelableCreatorFactory with argument 14, supplies the Parcelable.Creator that rebuilds
 * instances.
 */
package unnamed;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelableState
        extends ParcelableBase {

    public int kind;
    public String label;
    public String title;
    public int version;
    public Point[] points;
    public ParcelableTypeA extraParcelableA;
    public ParcelableTypeB extraParcelableB;
    public ParcelableTypeC extraParcelableC;
    public ParcelableTypeD extraParcelableD;
    public ParcelableTypeE extraParcelableE;
    public ParcelableTypeF extraParcelableF;
    public ParcelableTypeG extraParcelableG;
    public ParcelableTypeH extraParcelableH;
    public ParcelableTypeI extraParcelableI;
    public byte[] rawBytes;
    public boolean enabled;
    public double scale;

    public static final Parcelable.Creator<ParcelableState> CREATOR =
            new ParcelableCreatorFactory(14);

    @Override
    public final void
    writeToParcel(Parcel dest, int flags) {
        // endHeader needs the value returned here to close the block, so every field write must
        // stay between these two calls.
        int header = ParcelWriter.beginHeader(dest, 20293);
        // Each fixed-size value gets an explicit header with its entry number and byte length, 4
        // for this int, and is then written raw.
        ParcelWriter.writeHeader(dest, 2, 4);
        dest.writeInt(kind);
        ParcelWriter.writeString(dest, 3, label);
        ParcelWriter.writeString(dest, 4, title);
        ParcelWriter.writeHeader(dest, 5, 4);
        dest.writeInt(version);
        // Arrays, strings and nested parcelables pass their entry number straight to ParcelWriter,
        // with no separate writeHeader call.
        ParcelWriter.writeTypedArray(dest, 6, points, flags);
        ParcelWriter.writeParcelable(dest, 7, extraParcelableA, flags);
        ParcelWriter.writeParcelable(dest, 8, extraParcelableB, flags);
        ParcelWriter.writeParcelable(dest, 9, extraParcelableC, flags);
        ParcelWriter.writeParcelable(dest, 10, extraParcelableD, flags);
        ParcelWriter.writeParcelable(dest, 11, extraParcelableE, flags);
        ParcelWriter.writeParcelable(dest, 12, extraParcelableF, flags);
        ParcelWriter.writeParcelable(dest, 13, extraParcelableG, flags);
        ParcelWriter.writeParcelable(dest, 14, extraParcelableH, flags);
        ParcelWriter.writeParcelable(dest, 15, extraParcelableI, flags);
        ParcelWriter.writeByteArray(dest, 16, rawBytes);
        ParcelWriter.writeHeader(dest, 17, 4);
        // The boolean is stored as a 4-byte int, 1 for true and 0 for false.
        dest.writeInt(enabled ? 1 : 0);
        // The double is announced with an 8-byte length.
        ParcelWriter.writeHeader(dest, 18, 8);
        dest.writeDouble(scale);
        ParcelWriter.endHeader(dest, header);
    }
}
