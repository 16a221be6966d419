/*
 * Describes the ClipParams record and gives it get and set access to its one property, "shape", of
 * type BuiltinShapeRecord. The static block builds a single RecordDescriptor that holds the class
 * annotation, the property and five type flags. The descriptor names this class as the accessor
 * for the property. Property id 0 is the only id handled. Any other id goes to
 * PropertyErrors.unknownProperty in both directions.
 */
package unnamed;

import expo.modules.kotlin.records.Field;
import expo.modules.ui.BuiltinShapeRecord;
import expo.modules.ui.ClipParams;

public final class ClipParamsBinding implements PropertyAccessor {
    public static final RecordDescriptor clipParamsDescriptor;

    static {
        ClipParamsBinding binding = new ClipParamsBinding();
        // One slot per property. The index used here and the id 0 passed to the PropertyDescriptor
        // must match the case labels in the get and set methods.
        PropertyDescriptor[] properties = new PropertyDescriptor[1];
        EmptyArguments noArguments = EmptyArguments.INSTANCE;
        AnnotationEntry[] classAnnotations = {new AnnotationEntry(RecordMarker.class, 13, noArguments)};
        AnnotationEntry[] shapeAnnotations = {new AnnotationEntry(Field.class, 13, noArguments)};
        TypeDescriptor shapeType = TypeDescriptors.of(BuiltinShapeRecord.class, true, ShapeRecordConverter.INSTANCE);
        Visibility visibility = Visibility.PUBLIC;
        // Passing binding as the last argument routes id 0 back into this class's switches. A new
        // property needs a new id here and a matching case in both methods.
        properties[0] = new PropertyDescriptor("shape", visibility, shapeAnnotations, shapeType, 0, binding);
        TypeFlag[] flags = {new TypeFlag(24), new TypeFlag(24), new TypeFlag(24), new TypeFlag(24), new TypeFlag(24)};
        clipParamsDescriptor = new RecordDescriptor(ClipParams.class, classAnnotations, properties, flags);
    }

    @Override
    public final Object __pika$PropertyGet(Object instance, int id) {
        switch (id) {
            case 0:
                return ((ClipParams) instance).getShape();
            default:
                // The unknown id is reported as text. If that call returns normally, the getter
                // yields null.
                PropertyErrors.unknownProperty(String.valueOf(id));
                return null;
        }
    }

    @Override
    public final void __pika$PropertySet(Object instance, int id, Object value) {
        switch (id) {
            // The value is cast to BuiltinShapeRecord, so a value of any other type throws
            // ClassCastException before the field changes.
            case 0:
                ((ClipParams) instance).shape = (BuiltinShapeRecord) value;
                break;
            default:
                PropertyErrors.unknownProperty(String.valueOf(id));
        }
    }
}
