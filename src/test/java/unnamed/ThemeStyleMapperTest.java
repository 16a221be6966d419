/*
 * Checks, under Robolectric, which Material 3 theme style ThemeStyleMapper registers for a name.
 * The mode string chooses light or dark. A missing or "auto" mode follows the system's night
 * setting. Kind 1 picks the DynamicColors variants.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.xcutiq.connect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ThemeStyleMapperTest {
    /**
     * Runs the mapper with the argument array {name, mode} and reads the style id it stored under
     * that name in ThemeResolver's static registry. Each assertion therefore uses a distinct name.
     */
    private static int styleAppliedFor(int kind, String name, String mode) {
        new ThemeStyleMapper(new ThemeResolver(RuntimeEnvironment.getApplication()), kind).invoke(new Object[] {name, mode});
        return ThemeResolver.registry.get(name);
    }

    @Test
    public void picksTheStyleOfTheGivenModeElseTheSystems() {
        assertEquals(R.style.Theme_Material3_Dark, styleAppliedFor(0, "a", "dark"));
        assertEquals(R.style.Theme_Material3_DynamicColors_Light, styleAppliedFor(1, "b", "light"));
        // A null mode falls back to the system setting, which is not night in the default
        // configuration, so the light style is expected.
        assertEquals(R.style.Theme_Material3_Light, styleAppliedFor(0, "c", null));
    }

    @Test
    @Config(qualifiers = "night")
    public void followsASystemInNightMode() {
        assertEquals(R.style.Theme_Material3_DynamicColors_Dark, styleAppliedFor(1, "d", "auto"));
    }
}
