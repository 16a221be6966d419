/*
 * Builds a table from each AndroidOutputFormat ordinal to a case number from 1 to 7, so callers
 * can turn an enum value into a plain int. Each slot is filled in its own try block that catches
 * NoSuchFieldError. If a constant is missing from the enum at runtime, its entry is skipped and
 * the rest of the table still loads.
 */
package unnamed;

import expo.modules.audio.AndroidOutputFormat;

public abstract class AndroidOutputFormatMapping {
    public static final int[] $SwitchMap$expo$modules$audio$AndroidOutputFormat;

    static {
        // The array is sized by values().length, so every ordinal has a slot. Any ordinal not
        // listed below keeps the value 0.
        int[] ordinals = new int[AndroidOutputFormat.values().length];
        try {
            ordinals[AndroidOutputFormat.DEFAULT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[AndroidOutputFormat.THREE_GP.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[AndroidOutputFormat.MPEG_4.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[AndroidOutputFormat.AMR_NB.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[AndroidOutputFormat.AMR_WB.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[AndroidOutputFormat.AAC_ADTS.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[AndroidOutputFormat.WEBM.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$expo$modules$audio$AndroidOutputFormat = ordinals;
    }
}
