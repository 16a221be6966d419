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
        Parcel body = dest;
        // Fields are written between this call and endHeader, which takes the value returned here.
        // Ids 2 to 18 tag the fields, so renumbering one changes the written layout.
        int header = ParcelWriter.beginHeader(body, 20293);
        // Fixed-size values get an explicit header carrying their byte size: 4 for each int, 8 for
        // the double below.
        ParcelWriter.writeHeader(body, 2, 4);
        dest.writeInt(kind);
        ParcelWriter.writeString(body, 3, label);
        ParcelWriter.writeString(body, 4, title);
        ParcelWriter.writeHeader(body, 5, 4);
        dest.writeInt(version);
        ParcelWriter.writeTypedArray(body, 6, points, flags);
        ParcelWriter.writeParcelable(body, 7, extraParcelableA, flags);
        ParcelWriter.writeParcelable(body, 8, extraParcelableB, flags);
        ParcelWriter.writeParcelable(body, 9, extraParcelableC, flags);
        ParcelWriter.writeParcelable(body, 10, extraParcelableD, flags);
        ParcelWriter.writeParcelable(body, 11, extraParcelableE, flags);
        ParcelWriter.writeParcelable(body, 12, extraParcelableF, flags);
        ParcelWriter.writeParcelable(body, 13, extraParcelableG, flags);
        ParcelWriter.writeParcelable(body, 14, extraParcelableH, flags);
        ParcelWriter.writeParcelable(body, 15, extraParcelableI, flags);
        ParcelWriter.writeByteArray(body, 16, rawBytes);
        ParcelWriter.writeHeader(body, 17, 4);
        int enabled_int;
        // The boolean is written as a 4-byte int, 1 for true and 0 for false.
        enabled_int = enabled ? 1 : 0;
        dest.writeInt(enabled_int);
        ParcelWriter.writeHeader(body, 18, 8);
        dest.writeDouble(scale);
        ParcelWriter.endHeader(body, header);
    }
}
