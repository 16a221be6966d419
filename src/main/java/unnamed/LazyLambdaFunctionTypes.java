package unnamed;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Holds a value that is set after the holder is handed out. */
final class ValueHolder {
    Object value;
}

/**
 * What LazyLambdaFunction resolves with: first the ResolverComponents, second the IdTable of class
 * keys, fourth the TypeContext.
 */
final class ContextBundle {
    final Object first;
    final Object second;
    final Object fourth;

    ContextBundle(Object first, Object second, Object fourth) {
        this.first = first;
        this.second = second;
        this.fourth = fourth;
    }
}

/** The class keys that class indices refer to. */
final class IdTable {
    final List<ClassKey> keys;

    IdTable(List<ClassKey> keys) {
        this.keys = keys;
    }
}

final class IdTables {
    static ClassKey classKeyAt(IdTable table, int index) {
        return table.keys.get(index);
    }
}

/** Names a class; a local class is declared inside a function and is not found in modules. */
final class ClassKey {
    final String name;
    final boolean local;

    ClassKey(String name, boolean local) {
        this.name = name;
        this.local = local;
    }
}

/** A class or type alias that a ClassKey resolves to. */
class Classifier {
    final ClassKey key;

    Classifier(ClassKey key) {
        this.key = key;
    }
}

final class TypeAlias extends Classifier {
    TypeAlias(ClassKey key) {
        super(key);
    }
}

final class ResolverComponents {
    final ClassFactory classFactory;
    final ModuleScope module;

    ResolverComponents(ClassFactory classFactory, ModuleScope module) {
        this.classFactory = classFactory;
        this.module = module;
    }
}

/** Creates classifiers for keys no module holds, except the reserved ones. */
final class ClassFactory {
    static final Set<ClassKey> RESERVED = new HashSet<>();

    // Callers pass no class data (null): the classifier is made from the key alone.
    Classifier create(ClassKey key, Object classData) {
        return RESERVED.contains(key) ? null : new Classifier(key);
    }
}

/** The classifiers a module declares, by key. */
final class ModuleScope {
    final Map<ClassKey, Classifier> classifiers = new HashMap<>();
}

final class ModuleLookup {
    static Classifier findClassifier(ModuleScope module, ClassKey key) {
        return module.classifiers.get(key);
    }
}

/** A type that refers to an entry of a TypeContext by index. */
final class TypeNode {
    final int index;

    TypeNode(int index) {
        this.index = index;
    }
}

/** The table of types that TypeNodes refer into. */
final class TypeContext {
    final List<Object> types;

    TypeContext(List<Object> types) {
        this.types = types;
    }
}

final class TypeConversions {
    static Object convert(TypeNode node, TypeContext context) {
        return context.types.get(node.index);
    }
}
