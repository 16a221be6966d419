package unnamed;

/**
 * One property of a described class: its name, visibility, annotations, type, and the index under
 * which accessor reads and writes it. Accessor classes pass AnnotationRef/TypeRef, record bindings
 * AnnotationEntry/TypeDescriptor.
 */
final class PropertyDescriptor {
    final String name;
    final Visibility visibility;
    final Object[] annotations;
    final Object type;
    final int index;
    final PropertyAccessor accessor;

    PropertyDescriptor(String name, Visibility visibility, Object[] annotations, Object type, int index, PropertyAccessor accessor) {
        this.name = name;
        this.visibility = visibility;
        this.annotations = annotations;
        this.type = type;
        this.index = index;
        this.accessor = accessor;
    }
}
