package unnamed;

/** Encodes a value into the context it is given. */
interface Encoder {
    void encode(Object value, Object context);
}
