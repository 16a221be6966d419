package unnamed;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

/** A Parcelable with no special contents. */
abstract class ParcelableBase implements Parcelable {
    ParcelableBase() {
    }

    @Override
    public int describeContents() {
        return 0;
    }
}

/** A Parcelable with no fields of its own: only whether it is there travels in a parcel. */
abstract class FieldlessParcelable extends ParcelableBase {
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}

// The optional parts of a ParcelableState.
final class ParcelableTypeA extends FieldlessParcelable {
}

final class ParcelableTypeB extends FieldlessParcelable {
}

final class ParcelableTypeC extends FieldlessParcelable {
}

final class ParcelableTypeD extends FieldlessParcelable {
}

final class ParcelableTypeE extends FieldlessParcelable {
}

final class ParcelableTypeF extends FieldlessParcelable {
}

final class ParcelableTypeG extends FieldlessParcelable {
}

final class ParcelableTypeH extends FieldlessParcelable {
}

final class ParcelableTypeI extends FieldlessParcelable {
}

/**
 * Writes tagged fields. Each field is an int header, its id in the low 16 bits and its byte size
 * in the high 16, followed by the value; a size of 0xFFFF or more is written as 0xFFFF with the
 * size in a second int. An object is such a field too, with id 20293, holding its fields. Null
 * values are left out.
 */
final class ParcelWriter {
    static void writeHeader(Parcel parcel, int id, int size) {
        if (size >= 0xFFFF) {
            parcel.writeInt(0xFFFF0000 | id);
            parcel.writeInt(size);
        } else {
            parcel.writeInt(size << 16 | id);
        }
    }

    /** Starts a field whose size is known only at endHeader; returns where its value starts. */
    static int beginHeader(Parcel parcel, int id) {
        parcel.writeInt(0xFFFF0000 | id);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    static void endHeader(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    static void writeString(Parcel parcel, int id, String value) {
        if (value != null) {
            int start = beginHeader(parcel, id);
            parcel.writeString(value);
            endHeader(parcel, start);
        }
    }

    static void writeTypedArray(Parcel parcel, int id, Point[] value, int flags) {
        if (value != null) {
            int start = beginHeader(parcel, id);
            parcel.writeTypedArray(value, flags);
            endHeader(parcel, start);
        }
    }

    static void writeParcelable(Parcel parcel, int id, Parcelable value, int flags) {
        if (value != null) {
            int start = beginHeader(parcel, id);
            value.writeToParcel(parcel, flags);
            endHeader(parcel, start);
        }
    }

    static void writeByteArray(Parcel parcel, int id, byte[] value) {
        if (value != null) {
            int start = beginHeader(parcel, id);
            parcel.writeByteArray(value);
            endHeader(parcel, start);
        }
    }
}

/** Reads back the ParcelableStates that ParcelWriter wrote. */
final class ParcelableCreatorFactory implements Parcelable.Creator<ParcelableState> {
    /** Which of the app's parcelable types this creator was made for (14: ParcelableState). */
    final int kind;

    ParcelableCreatorFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public ParcelableState createFromParcel(Parcel parcel) {
        ParcelableState state = new ParcelableState();
        // The object's own header (id 20293) gives where its fields end.
        int header = parcel.readInt();
        int size = fieldSize(parcel, header);
        int end = parcel.dataPosition() + size;
        while (parcel.dataPosition() < end) {
            header = parcel.readInt();
            size = fieldSize(parcel, header);
            int fieldEnd = parcel.dataPosition() + size;
            switch (header & 0xFFFF) {
                case 2: state.kind = parcel.readInt(); break;
                case 3: state.label = parcel.readString(); break;
                case 4: state.title = parcel.readString(); break;
                case 5: state.version = parcel.readInt(); break;
                case 6: state.points = parcel.createTypedArray(Point.CREATOR); break;
                case 7: state.extraParcelableA = new ParcelableTypeA(); break;
                case 8: state.extraParcelableB = new ParcelableTypeB(); break;
                case 9: state.extraParcelableC = new ParcelableTypeC(); break;
                case 10: state.extraParcelableD = new ParcelableTypeD(); break;
                case 11: state.extraParcelableE = new ParcelableTypeE(); break;
                case 12: state.extraParcelableF = new ParcelableTypeF(); break;
                case 13: state.extraParcelableG = new ParcelableTypeG(); break;
                case 14: state.extraParcelableH = new ParcelableTypeH(); break;
                case 15: state.extraParcelableI = new ParcelableTypeI(); break;
                case 16: state.rawBytes = parcel.createByteArray(); break;
                case 17: state.enabled = parcel.readInt() != 0; break;
                case 18: state.scale = parcel.readDouble(); break;
                default: break;
            }
            // Unknown ids, and whatever a field's reader left, are skipped by size.
            parcel.setDataPosition(fieldEnd);
        }
        return state;
    }

    /** The size a header gives, read from the next int when the header holds 0xFFFF. */
    private static int fieldSize(Parcel parcel, int header) {
        return (header & 0xFFFF0000) == 0xFFFF0000 ? parcel.readInt() : header >>> 16;
    }

    @Override
    public ParcelableState[] newArray(int size) {
        return new ParcelableState[size];
    }
}
