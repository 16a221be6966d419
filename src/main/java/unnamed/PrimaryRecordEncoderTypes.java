package unnamed;

/** The record PrimaryRecordEncoder describes. */
final class PrimaryRecord {
}

/** The innermost tag of PrimaryRecord's descriptors. */
final class PrimaryRecordTag extends FieldDescriptors.Tag {
    PrimaryRecordTag(int number) {
        super(null, number);
    }
}
