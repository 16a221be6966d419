// Stands in for @expo/ui's BuiltinShapeRecord (expo.modules.ui), the shape a clip modifier uses.
// Callers only name and store it.
package expo.modules.ui;

public class BuiltinShapeRecord {
}
