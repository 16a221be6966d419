// Stands in for expo-modules-core's Field annotation (expo.modules.kotlin.records), which marks a
// record's properties. Callers only name its class.
package expo.modules.kotlin.records;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Field {
}
