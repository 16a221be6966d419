/*
 * Singleton encoder for PrimaryRecord whose encode always throws: a null value gives
 * NullPointerException, and any other value gives ClassCastException. Loading the class runs the
 * static block, which builds the record's field descriptors.
 */
package unnamed;

public final class PrimaryRecordEncoder implements Encoder {
    public static final PrimaryRecordEncoder INSTANCE = new PrimaryRecordEncoder();

    @Override
    public final void encode(Object value, Object context) {
        if (value == null) {
            EncoderContext encoderContext = (EncoderContext) context;
            throw null;
        }
        throw new ClassCastException();
    }

    static {
        // Descriptors nest from the inside out: the innermost describe starts from a
        // PrimaryRecordTag of 1, and each outer tagged call wraps it with the next number, 2
        // through 7.
        FieldDescriptors.build(FieldDescriptors.describe(PrimaryRecord.class,
                FieldDescriptors.tagged(FieldDescriptors.describe(PrimaryRecord.class,
                FieldDescriptors.tagged(FieldDescriptors.describe(PrimaryRecord.class,
                FieldDescriptors.tagged(FieldDescriptors.describe(PrimaryRecord.class, FieldDescriptors.tagged(FieldDescriptors.describe(PrimaryRecord.class, FieldDescriptors.tagged(FieldDescriptors.describe(PrimaryRecord.class, FieldDescriptors.tagged(FieldDescriptors.describe(PrimaryRecord.class, new PrimaryRecordTag(1)), 2)), 3)), 4)), 5)), 6)), 7)));
    }
}
