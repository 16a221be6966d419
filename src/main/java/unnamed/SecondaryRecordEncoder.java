/*
 * Singleton encoder for SecondaryRecord whose encode always throws: a null value gives
 * NullPointerException, and any other value gives ClassCastException. Class loading builds the
 * descriptors.
 */
package unnamed;

public final class SecondaryRecordEncoder implements Encoder {
    public static final SecondaryRecordEncoder INSTANCE = new SecondaryRecordEncoder();

    @Override
    public final void encode(Object value, Object context) {
        if (value == null) {
            EncoderContext encoderContext = (EncoderContext) context;
            throw null;
        }
        throw new ClassCastException();
    }

    static {
        // Descriptors nest from the inside out: a SecondaryRecordTag of 1 innermost, then
        // taggedWith 2 through 5 outward.
        FieldDescriptors.build(FieldDescriptors.describeWith(SecondaryRecord.class,
                FieldDescriptors.taggedWith(FieldDescriptors.describeWith(SecondaryRecord.class, FieldDescriptors.taggedWith(FieldDescriptors.describeWith(SecondaryRecord.class, FieldDescriptors.taggedWith(FieldDescriptors.describeWith(SecondaryRecord.class, FieldDescriptors.taggedWith(FieldDescriptors.describeWith(SecondaryRecord.class, new SecondaryRecordTag(1)), 2)), 3)), 4)), 5)));
    }
}
