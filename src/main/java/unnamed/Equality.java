package unnamed;

import java.util.Objects;

/**
 * Null-safe equality for callers that compare values which may be null. equal is the form the
 * Java callers use, areEqual the form Kotlin-compiled callers use; both mean Objects.equals.
 */
final class Equality {
    private Equality() {
    }

    static boolean equal(Object a, Object b) {
        return Objects.equals(a, b);
    }

    static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
