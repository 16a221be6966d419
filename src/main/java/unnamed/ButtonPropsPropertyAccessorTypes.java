package unnamed;

import expo.modules.ui.ShapeRecord;
import expo.modules.ui.button.ButtonColors;
import expo.modules.ui.button.ContentPaddingRecord;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.List;

/** A described class: its annotations, its properties by index and its hooks. */
final class ClassDescriptor {
    final Class<?> type;
    final AnnotationRef[] annotations;
    final PropertyDescriptor[] properties;
    final PropertyHook[] hooks;

    ClassDescriptor(Class<?> type, AnnotationRef[] annotations, PropertyDescriptor[] properties, PropertyHook[] hooks) {
        this.type = type;
        this.annotations = annotations;
        this.properties = properties;
        this.hooks = hooks;
    }
}

/** An annotation on a described class or property: its class, flags and retention. */
final class AnnotationRef {
    final Class<?> annotationClass;
    final int flags;
    final AnnotationRetention retention;

    AnnotationRef(Class<?> annotationClass, int flags, AnnotationRetention retention) {
        this.annotationClass = annotationClass;
        this.flags = flags;
        this.retention = retention;
    }
}

final class AnnotationArrays {
    static final AnnotationRef[] EMPTY = new AnnotationRef[0];
}

/** Marks a class whose properties are reached through a PropertyAccessor. */
@Retention(RetentionPolicy.RUNTIME)
@interface PropertyMarker {
}

enum AnnotationRetention {
    DEFAULT
}

/** A property's type: its class, whether it takes null, and the class's descriptor if it has one. */
class TypeRef {
    final Class<?> type;
    final boolean nullable;
    final ClassDescriptor descriptor;

    TypeRef(Class<?> type, boolean nullable, ClassDescriptor descriptor) {
        this.type = type;
        this.nullable = nullable;
        this.descriptor = descriptor;
    }
}

/** A generic type with its type arguments, such as {@code List<Map<String, Dynamic>>}. */
final class GenericTypeRef extends TypeRef {
    final List<TypeRef> arguments;

    GenericTypeRef(Class<?> type, boolean nullable, List<TypeRef> arguments) {
        super(type, nullable, null);
        this.arguments = arguments;
    }
}

final class TypeRefs {
    static final TypeRef BOOLEAN = of(boolean.class, false, null);
    // Keys of the maps a record's properties hold.
    static final TypeRef KEY_TYPE = of(String.class, false, null);

    static TypeRef of(Class<?> type, boolean nullable, ClassDescriptor descriptor) {
        return new TypeRef(type, nullable, descriptor);
    }

    static GenericTypeRef generic(Class<?> type, boolean nullable, List<TypeRef> arguments) {
        return new GenericTypeRef(type, nullable, arguments);
    }
}

final class ListUtils {
    static <T> List<T> listOf(T[] items) {
        return Arrays.asList(items);
    }
}

// The records ButtonProps holds; their stand-ins have no properties to describe.
final class ButtonColorsPropertyAccessor {
    static final ClassDescriptor DESCRIPTOR =
            new ClassDescriptor(ButtonColors.class, AnnotationArrays.EMPTY, new PropertyDescriptor[0], new PropertyHook[0]);
}

final class ContentPaddingRecordPropertyAccessor {
    static final ClassDescriptor DESCRIPTOR =
            new ClassDescriptor(ContentPaddingRecord.class, AnnotationArrays.EMPTY, new PropertyDescriptor[0], new PropertyHook[0]);
}

final class ShapeRecordPropertyAccessor {
    static final ClassDescriptor DESCRIPTOR =
            new ClassDescriptor(ShapeRecord.class, AnnotationArrays.EMPTY, new PropertyDescriptor[0], new PropertyHook[0]);
}

final class PropertyHook {
    final int flags;

    PropertyHook(int flags) {
        this.flags = flags;
    }
}

final class AccessorErrors {
    static void unknownProperty(String index) {
        throw new IllegalArgumentException("Unknown property index " + index);
    }
}
