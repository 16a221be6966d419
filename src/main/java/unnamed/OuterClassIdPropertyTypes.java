package unnamed;

/** A readable property of a class: its name, flags, JVM getter signature and owner class. */
abstract class ClassProperty {
    final String name;
    final int flags;
    final String signature;
    final Class<?> owner;

    ClassProperty(String name, int flags, String signature, Class<?> owner) {
        this.name = name;
        this.flags = flags;
        this.signature = signature;
        this.owner = owner;
    }

    /** The property's value on target. */
    abstract Object get(Object target);
}

/** Something that knows the id of its outer class. */
interface ClassIdOwner {
    Object getOuterClassId();
}
