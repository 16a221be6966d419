package unnamed;

import java.util.ArrayList;
import java.util.List;

/** Handles a value together with the target it is for. */
interface PairHandler {
    void handle(Object value, Object target);
}

/** What a PairHandler handles values for. */
interface HandlerTarget {
}

/** The type TypeRegistrar registers. */
final class RegisteredType {
}

/** One factory of a registered type: its index, and the binding it wraps, if any. */
final class TypeFactory {
    final int index;
    final TypeRegistry.Binding inner;

    TypeFactory(int index) {
        this(null, index);
    }

    TypeFactory(TypeRegistry.Binding inner, int index) {
        this.inner = inner;
        this.index = index;
    }
}

/** Keeps the installed bindings of types to their factories. */
final class TypeRegistry {
    static final List<Binding> installed = new ArrayList<>();

    static final class Binding {
        final Class<?> type;
        final TypeFactory factory;

        Binding(Class<?> type, TypeFactory factory) {
            this.type = type;
            this.factory = factory;
        }
    }

    static void install(Binding binding) {
        installed.add(binding);
    }

    static Binding bind(Class<?> type, TypeFactory factory) {
        return new Binding(type, factory);
    }

    static TypeFactory withIndex(Binding binding, int index) {
        return new TypeFactory(binding, index);
    }
}
