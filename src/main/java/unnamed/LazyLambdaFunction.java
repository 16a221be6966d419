/*
 * One Function1 class whose invoke does one of three jobs chosen by id, each reading its context
 * from the bundle held in source.value at call time. Id 0 maps an index to a classifier, id 1 maps
 * an index to a type alias, and any other id converts a type node.
 */
package unnamed;

import kotlin.jvm.functions.Function1;

public final class LazyLambdaFunction implements Function1 {
    public final int id;
    public final ValueHolder source;

    public LazyLambdaFunction(ValueHolder holder, int id) {
        this.id = id;
        this.source = holder;
    }

    @Override
    public final Object invoke(Object arg) {
        int id = this.id;
        TypeAlias alias = null;
        ValueHolder source = this.source;
        switch (id) {
            case 0:
                {
                    // arg must be a Number; its int value indexes the id table in bundle.second.
                    int index = ((Number) arg).intValue();
                    ContextBundle bundle = (ContextBundle) source.value;
                    ClassKey key = IdTables.classKeyAt((IdTable) bundle.second, index);
                    boolean local = key.local;
                    ResolverComponents components = (ResolverComponents) bundle.first;
                    Classifier classifier;
                    // Local class keys are built by the class factory with a null second argument;
                    // others are looked up in the module.
                    if (local) {
                        ClassFactory factory = components.classFactory;
                        classifier = factory.create(key, null);
                    } else {
                        classifier = ModuleLookup.findClassifier(components.module, key);
                    }
                    return classifier;
                }
            case 1:
                {
                    int index = ((Number) arg).intValue();
                    ContextBundle bundle = (ContextBundle) source.value;
                    ClassKey key = IdTables.classKeyAt((IdTable) bundle.second, index);
                    // Local keys, or a lookup result that is not a TypeAlias, give null.
                    if (!key.local) {
                        ModuleScope module = ((ResolverComponents) bundle.first).module;
                        module.getClass();
                        Classifier classifier = ModuleLookup.findClassifier(module, key);
                        if (classifier instanceof TypeAlias) {
                            alias = (TypeAlias) classifier;
                        }
                    }
                    return alias;
                }
            default:
                {
                    TypeNode node = (TypeNode) arg;
                    // A null node throws NullPointerException here before conversion.
                    node.getClass();
                    return TypeConversions.convert(node, (TypeContext) ((ContextBundle) source.value).fourth);
                }
        }
    }
}
