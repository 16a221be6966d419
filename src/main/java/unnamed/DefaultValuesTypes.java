package unnamed;

/** A value shared across the app's defaults. */
final class SharedValue {
}

final class SharedValues {
    static final SharedValue DEFAULT = new SharedValue();
}
