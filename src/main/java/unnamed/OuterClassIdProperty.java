/*
 * Shared property object whose get reads getOuterClassId from a ClassIdOwner target. The
 * constructor forwards name, index, getter signature and owner to ClassProperty.
 */
package unnamed;

public final class OuterClassIdProperty extends ClassProperty {
    /**
     * The signature string is the JVM descriptor of the getter that get calls.
     */
    public static final OuterClassIdProperty INSTANCE = new OuterClassIdProperty("outerClassId", 0, "getOuterClassId()Lorg/jetbrains/kotlin/name/ClassId;", ClassIdOwner.class);

    @Override
    public final Object get(Object target) {
        // A target that is not a ClassIdOwner fails with ClassCastException.
        return ((ClassIdOwner) target).getOuterClassId();
    }

    public OuterClassIdProperty(String name, int i, String signature, Class owner) {
        super(name, i, signature, owner);
    }
}
