/*
 * Two unit constants: POINT and PERCENT.
 */
package unnamed;

public enum LengthUnit {
	POINT, PERCENT
}
