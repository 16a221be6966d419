// Stands in for @expo/ui's ContentPaddingRecord (expo.modules.ui.button). Callers only name and
// store it.
package expo.modules.ui.button;

public class ContentPaddingRecord {
}
