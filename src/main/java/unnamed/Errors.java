package unnamed;

/**
 * Shared throw helpers of the package: each one throws, so callers write a return or a throw after
 * the call only to satisfy the compiler.
 */
final class Errors {
    private Errors() {
    }

    static void illegalArgument(String message) {
        throw new IllegalArgumentException(message);
    }

    static void nullPointer(String message) {
        throw new NullPointerException(message);
    }

    // Callers pass the parts in the order value, suffix, prefix; the message reads prefix + value
    // + suffix, e.g. "State " + name + " is not handled".
    static void fail(String value, String suffix, String prefix) {
        throw new IllegalStateException(prefix + value + suffix);
    }
}
