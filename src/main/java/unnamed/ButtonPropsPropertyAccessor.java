/*
 * Describes the five properties of ButtonProps and serves reads and writes by index. The static
 * block builds DESCRIPTOR once, giving each property a name, a type reference and an index that is
 * both its array slot and the id later passed to __pika$PropertyGet and __pika$PropertySet. Both
 * methods route that same id to the matching ButtonProps getter or field, so reordering one side
 * without the other would bind the wrong member.
 */
package unnamed;

import com.facebook.react.bridge.Dynamic;

import expo.modules.ui.ShapeRecord;
import expo.modules.ui.button.ButtonColors;
import expo.modules.ui.button.ButtonProps;
import expo.modules.ui.button.ContentPaddingRecord;

import java.util.List;
import java.util.Map;

public final class ButtonPropsPropertyAccessor implements PropertyAccessor {
    /**
     * Built once in the static block below and shared by every caller; its property order defines
     * the ids both accessor methods expect.
     */
    public static final ClassDescriptor DESCRIPTOR;

    static {
        ButtonPropsPropertyAccessor accessor = new ButtonPropsPropertyAccessor();
        AnnotationRef[] noAnnotations = AnnotationArrays.EMPTY;
        AnnotationRef[] classAnnotations = {new AnnotationRef(PropertyMarker.class, 13, AnnotationRetention.DEFAULT)};
        PropertyDescriptor[] properties = new PropertyDescriptor[5];
        // Nested record types point at their own accessors' DESCRIPTOR fields, so those classes
        // are initialized before this descriptor can be finished.
        properties[0] = new PropertyDescriptor("colors", Visibility.PUBLIC, noAnnotations, TypeRefs.of(ButtonColors.class, false, ButtonColorsPropertyAccessor.DESCRIPTOR), 0, accessor);
        properties[1] = new PropertyDescriptor("enabled", Visibility.PUBLIC, noAnnotations, TypeRefs.BOOLEAN, 1, accessor);
        properties[2] = new PropertyDescriptor("contentPadding", Visibility.PUBLIC, noAnnotations, TypeRefs.of(ContentPaddingRecord.class, true, ContentPaddingRecordPropertyAccessor.DESCRIPTOR), 2, accessor);
        properties[3] = new PropertyDescriptor("shape", Visibility.PUBLIC, noAnnotations, TypeRefs.of(ShapeRecord.class, true, ShapeRecordPropertyAccessor.DESCRIPTOR), 3, accessor);
        // List<Map<key, Dynamic>>
        GenericTypeRef modifiersType = TypeRefs.generic(List.class, false, ListUtils.listOf(new TypeRef[]{TypeRefs.generic(Map.class, false, ListUtils.listOf(new TypeRef[]{TypeRefs.KEY_TYPE, TypeRefs.of(Dynamic.class, false, null)}))}));
        properties[4] = new PropertyDescriptor("modifiers", Visibility.PUBLIC, noAnnotations, modifiersType, 4, accessor);
        PropertyHook[] hooks = new PropertyHook[]{new PropertyHook(24), new PropertyHook(24), new PropertyHook(24), new PropertyHook(24), new PropertyHook(24), new PropertyHook(24), new PropertyHook(24), new PropertyHook(24), new PropertyHook(24)};
        DESCRIPTOR = new ClassDescriptor(ButtonProps.class, classAnnotations, properties, hooks);
    }

    /**
     * Each branch first calls obj.getClass() so a null instance fails with NullPointerException
     * before the cast. An id outside 0 to 4 goes to AccessorErrors.unknownProperty and, if that
     * returns, yields null. Example: id 3 returns getShape().
     */
    @Override
    public final Object __pika$PropertyGet(Object obj, int i) {
        if (i == 0) {
            obj.getClass();
            return ((ButtonProps) obj).getColors();
        } else if (i == 1) {
            obj.getClass();
            return ((ButtonProps) obj).getEnabled();
        } else if (i == 2) {
            obj.getClass();
            return ((ButtonProps) obj).getContentPadding();
        } else if (i == 3) {
            obj.getClass();
            return ((ButtonProps) obj).getShape();
        } else if (i != 4) {
            AccessorErrors.unknownProperty(String.valueOf(i));
            return null;
        } else {
            obj.getClass();
            return ((ButtonProps) obj).getModifiers();
        }
    }

    /**
     * Ids 0, 1 and 4 probe value with getClass(), so writing null there throws
     * NullPointerException, while ids 2 and 3 store the value as given, null included; a value of
     * the wrong type fails at the cast with ClassCastException.
     */
    @Override
    public final void __pika$PropertySet(Object instance, int accessorId, Object value) {
        if (accessorId == 0) {
            ButtonProps props = (ButtonProps) instance;
            value.getClass();
            props.colors = (ButtonColors) value;
        } else if (accessorId == 1) {
            ButtonProps props = (ButtonProps) instance;
            value.getClass();
            props.enabled = (Boolean) value;
        } else if (accessorId == 2) {
            ButtonProps props = (ButtonProps) instance;
            props.contentPadding = (ContentPaddingRecord) value;
        } else if (accessorId == 3) {
            ButtonProps props = (ButtonProps) instance;
            props.shape = (ShapeRecord) value;
        } else if (accessorId != 4) {
            // Unknown ids write nothing; only the error helper runs.
            AccessorErrors.unknownProperty(String.valueOf(accessorId));
        } else {
            ButtonProps props = (ButtonProps) instance;
            value.getClass();
            props.modifiers = (List) value;
        }
    }
}
