/*
 * Static style helpers: renaming on-prefixed event names and building a layout modifier from an
 * optional width and height.
 */
package unnamed;

public abstract class ViewStyleUtils implements StyleHelpers {

    public static final String toTopEventName(String eventName) {
        // For example "onPress" becomes "topPress"; a name without the prefix, such as "press",
        // comes back unchanged.
        return StringUtils.startsWith(eventName, "on", false) ? "top".concat(eventName.substring(2)) : eventName;
    }

    public static final LayoutModifier makeLayoutSize(float width, float height) {
        // NaN marks a missing side: with width NaN and height 20, the width part is the empty
        // modifier and only the height offset is chained.
        boolean widthMissing = Float.isNaN(width);
        LayoutModifier heightModifier = EmptyModifier.INSTANCE;
        LayoutModifier layoutWidth;
        if (!widthMissing) {
            AlignmentLine widthAxis = AlignmentLines.FIRST;
            layoutWidth = new AlignmentOffset(widthAxis, width, Float.NaN);
        } else {
            layoutWidth = heightModifier;
        }
        if (!Float.isNaN(height)) {
            AlignmentLine heightAxis = AlignmentLines.LAST;
            heightModifier = new AlignmentOffset(heightAxis, Float.NaN, height);
        }
        return layoutWidth.then(heightModifier);
    }
}
