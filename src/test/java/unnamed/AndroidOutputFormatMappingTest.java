/*
 * Checks the case numbers that a lookup array gives AndroidOutputFormat values.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import expo.modules.audio.AndroidOutputFormat;

import org.junit.Test;

public class AndroidOutputFormatMappingTest {
    @Test
    public void numbersTheFormatsOneToSeven() {
        // Each entry sits at its format's ordinal; DEFAULT maps to 1, AAC_ADTS to 6 and WEBM to 7.
        int[] cases = AndroidOutputFormatMapping.$SwitchMap$expo$modules$audio$AndroidOutputFormat;

        assertEquals(1, cases[AndroidOutputFormat.DEFAULT.ordinal()]);
        assertEquals(6, cases[AndroidOutputFormat.AAC_ADTS.ordinal()]);
        assertEquals(7, cases[AndroidOutputFormat.WEBM.ordinal()]);
    }
}
