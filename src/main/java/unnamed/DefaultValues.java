package unnamed;

public abstract class DefaultValues {
    public static final int ZERO;

    static {
        // Assigned in the static block, so ZERO is not a compile-time constant.
        ZERO = 0;
        // Reading the field makes sure SharedValues is initialized.
        SharedValue value = SharedValues.DEFAULT;
    }
}
