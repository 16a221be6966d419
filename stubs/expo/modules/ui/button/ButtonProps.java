// Stands in for @expo/ui's ButtonProps (expo.modules.ui.button): its five properties, as the public
// non-final fields that the props' property accessor writes and the getters it reads.
package expo.modules.ui.button;

import com.facebook.react.bridge.Dynamic;

import expo.modules.ui.ShapeRecord;

import java.util.List;
import java.util.Map;

public class ButtonProps {
    public ButtonColors colors;
    public boolean enabled;
    public ContentPaddingRecord contentPadding;
    public ShapeRecord shape;
    public List<Map<String, Dynamic>> modifiers;

    public ButtonColors getColors() {
        return colors;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public ContentPaddingRecord getContentPadding() {
        return contentPadding;
    }

    public ShapeRecord getShape() {
        return shape;
    }

    public List<Map<String, Dynamic>> getModifiers() {
        return modifiers;
    }
}
