// Stands in for @expo/ui's ClipParams record (expo.modules.ui): its shape, as the public field
// that the record's property accessor writes and the getter it reads.
package expo.modules.ui;

public class ClipParams {
    public BuiltinShapeRecord shape;

    public BuiltinShapeRecord getShape() {
        return shape;
    }
}
