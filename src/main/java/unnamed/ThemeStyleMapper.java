/*
 * A function that takes [themeName, themeMode] and applies a Material 3 style through
 * host.applyTheme. Kind 0 picks the plain dark or light style, and any other kind picks the
 * DynamicColors variant. A mode other than "dark" or "light", including null, is replaced by
 * host.currentMode().
 */
package unnamed;

import com.xcutiq.connect.R;

import kotlin.jvm.functions.Function1;

public final class ThemeStyleMapper implements Function1 {
    public ThemeStyleMapper(ThemeResolver receiver, int mapping) {
        this.kind = mapping;
        this.host = receiver;
    }

    public final int kind;
    public final ThemeResolver host;

    @Override
    public final Object invoke(Object arg) {

        switch (kind) {
            case 0: {
                Object[] args = (Object[]) arg;
                // A null array throws NullPointerException. Fewer than two elements throws
                // ArrayIndexOutOfBoundsException.
                args.getClass();
                String themeName = (String) args[0];
                String themeMode = (String) args[1];

                // For example, mode "auto" is replaced by currentMode(). If that returns anything
                // but "dark", the light style is chosen.
                String resolvedMode = !Equality.areEqual(themeMode, "dark") && !Equality.areEqual(themeMode, "light") ? host.currentMode() : themeMode;

                int style = Equality.areEqual(resolvedMode, "dark") ? R.style.Theme_Material3_Dark : R.style.Theme_Material3_Light;
                return host.applyTheme(style, themeName);
            }
            default: {
                Object[] args = (Object[]) arg;
                args.getClass();
                String themeName = (String) args[0];
                String themeMode = (String) args[1];

                String resolvedMode = !Equality.areEqual(themeMode, "dark") && !Equality.areEqual(themeMode, "light") ? host.currentMode() : themeMode;

                // Same steps as case 0; only the style pair differs.
                int style = Equality.areEqual(resolvedMode, "dark") ? R.style.Theme_Material3_DynamicColors_Dark : R.style.Theme_Material3_DynamicColors_Light;
                return host.applyTheme(style, themeName);
            }
        }
    }

}
