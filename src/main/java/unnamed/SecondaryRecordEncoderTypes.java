package unnamed;

/** The record SecondaryRecordEncoder describes. */
final class SecondaryRecord {
}

/** The innermost tag of SecondaryRecord's descriptors. */
final class SecondaryRecordTag extends FieldDescriptors.Tag {
    SecondaryRecordTag(int number) {
        super(null, number);
    }
}
