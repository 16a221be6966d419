package unnamed;

/**
 * Reads and writes a record's properties by index, so that descriptors can reach them without
 * reflection.
 */
interface PropertyAccessor {
    Object __pika$PropertyGet(Object instance, int index);

    void __pika$PropertySet(Object instance, int index, Object value);
}
