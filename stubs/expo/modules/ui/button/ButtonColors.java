// Stands in for @expo/ui's ButtonColors record (expo.modules.ui.button). Callers only name and
// store it.
package expo.modules.ui.button;

public class ButtonColors {
}
