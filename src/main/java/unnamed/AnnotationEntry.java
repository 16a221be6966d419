package unnamed;

/**
 * An annotation on a described record or property: its class, flags and arguments. It can also
 * stand pending until something fires it: LifecycleEventAdapter triggers it on ON_START.
 */
final class AnnotationEntry {
    final Class<?> annotationClass;
    final int flags;
    final EmptyArguments arguments;
    boolean triggered;

    AnnotationEntry(Class<?> annotationClass, int flags, EmptyArguments arguments) {
        this.annotationClass = annotationClass;
        this.flags = flags;
        this.arguments = arguments;
    }

    void trigger() {
        triggered = true;
    }
}
