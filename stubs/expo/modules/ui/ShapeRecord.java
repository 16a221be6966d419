// Stands in for @expo/ui's ShapeRecord (expo.modules.ui), a button's shape record. Callers only
// name and store it.
package expo.modules.ui;

public class ShapeRecord {
}
