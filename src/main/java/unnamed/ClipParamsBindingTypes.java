package unnamed;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** A described record: its annotations, its properties by index and its type flags. */
final class RecordDescriptor {
    final Class<?> type;
    final AnnotationEntry[] annotations;
    final PropertyDescriptor[] properties;
    final TypeFlag[] flags;

    RecordDescriptor(Class<?> type, AnnotationEntry[] annotations, PropertyDescriptor[] properties, TypeFlag[] flags) {
        this.type = type;
        this.annotations = annotations;
        this.properties = properties;
        this.flags = flags;
    }
}

/** The arguments of an annotation that takes none. */
final class EmptyArguments {
    static final EmptyArguments INSTANCE = new EmptyArguments();
}

/** Marks a class that is a record. */
@Retention(RetentionPolicy.RUNTIME)
@interface RecordMarker {
}

/** A record property's type: its class, whether it takes null, and the converter for its values. */
final class TypeDescriptor {
    final Class<?> type;
    final boolean nullable;
    final ShapeRecordConverter converter;

    TypeDescriptor(Class<?> type, boolean nullable, ShapeRecordConverter converter) {
        this.type = type;
        this.nullable = nullable;
        this.converter = converter;
    }
}

final class TypeDescriptors {
    static TypeDescriptor of(Class<?> type, boolean nullable, ShapeRecordConverter converter) {
        return new TypeDescriptor(type, nullable, converter);
    }
}

/** The converter of shape records. */
final class ShapeRecordConverter {
    static final ShapeRecordConverter INSTANCE = new ShapeRecordConverter();
}

final class TypeFlag {
    final int flags;

    TypeFlag(int flags) {
        this.flags = flags;
    }
}

final class PropertyErrors {
    static void unknownProperty(String index) {
        throw new IllegalArgumentException("Unknown property index " + index);
    }
}
