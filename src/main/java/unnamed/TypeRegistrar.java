/*
 * Registers RegisteredType once, at class initialization, through four nested bind calls. handle
 * never returns normally: it throws NullPointerException (from throw null) for a null value and
 * ClassCastException otherwise.
 */
package unnamed;

public final class TypeRegistrar implements PairHandler {
    public static final TypeRegistrar INSTANCE = new TypeRegistrar();

    static {
        TypeRegistry.install(TypeRegistry.bind(RegisteredType.class, TypeRegistry.withIndex(TypeRegistry.bind(RegisteredType.class, TypeRegistry.withIndex(TypeRegistry.bind(RegisteredType.class, TypeRegistry.withIndex(TypeRegistry.bind(RegisteredType.class, new TypeFactory(1)), 2)), 3)), 4)));
    }

    @Override
    public final void handle(Object value, Object target) {
        if (value == null) {
            HandlerTarget handlerTarget = (HandlerTarget) target;
            throw null;
        }
        throw new ClassCastException();
    }
}
