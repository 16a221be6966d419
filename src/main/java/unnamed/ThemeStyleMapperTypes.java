package unnamed;

import android.content.Context;
import android.content.res.Configuration;

import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;

/** Picks up the styles of the app's named themes and knows the system's light or dark mode. */
final class ThemeResolver {
    /** The style each named theme was given. */
    static final Map<String, Integer> registry = new HashMap<>();
    final Context context;

    ThemeResolver(Context context) {
        this.context = context;
    }

    /** "dark" while the system runs in night mode, else "light". */
    String currentMode() {
        int night = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return night == Configuration.UI_MODE_NIGHT_YES ? "dark" : "light";
    }

    Object applyTheme(int style, String themeName) {
        registry.put(themeName, style);
        return Unit.INSTANCE;
    }
}
