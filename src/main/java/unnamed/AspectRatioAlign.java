/*
 * Ten alignment values: none, plus each x/y combination of min, mid and max.
 */
package unnamed;

public enum AspectRatioAlign {
	none,
	xMinYMin, xMidYMin, xMaxYMin,
	xMinYMid, xMidYMid, xMaxYMid,
	xMinYMax, xMidYMax, xMaxYMax,
}
