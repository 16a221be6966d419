package unnamed;

import java.util.HashSet;

/** What a WidgetMeasurer reports for one widget. */
final class WidgetMeasure {
    int measuredWidth;
    int measuredHeight;
}

/** Measures a widget whose size is known without solving. */
interface WidgetMeasurer {
    void measure(LayoutWidget widget, WidgetMeasure measure);
}

/**
 * One side of a widget (or its baseline). A widget attaches an anchor to a target anchor; the
 * target lists it among its dependents. Once a final position is set the anchor is resolved.
 */
final class WidgetAnchor {
    final LayoutWidget owner;
    WidgetAnchor target;
    int margin;
    HashSet<WidgetAnchor> dependents;
    boolean resolved;
    private int finalValue;

    WidgetAnchor(LayoutWidget owner) {
        this.owner = owner;
    }

    int getFinalValue() {
        return resolved ? finalValue : 0;
    }

    void setFinalValue(int value) {
        finalValue = value;
        resolved = true;
    }

    /** A gone widget (visibility 8) keeps no margin. */
    int getMargin() {
        return owner.visibility == 8 ? 0 : margin;
    }
}

/**
 * A widget the solver places. Behaviour codes per axis: 1 fixed, 2 wrap content, 3 match
 * constraint. Anchor codes: 2 left, 3 top, 4 right, 5 bottom, 6 baseline.
 */
class LayoutWidget {
    int[] dimensionBehaviors = {1, 1};
    LayoutWidget parent;
    int matchWidthMode;
    int matchHeightMode;
    int maxWidth;
    int minWidth;
    int maxHeight;
    int minHeight;
    int visibility;
    int baselineDistance;
    int width;
    int height;
    int topPosition;
    float dimensionRatio;
    float horizontalBias = 0.5f;
    float verticalBias = 0.5f;
    boolean horizontalPassDone;
    boolean verticalPassDone;
    boolean wrapOptimized;
    boolean hasBaseline;
    boolean resolvedBaseline;
    boolean measureRequested = true;
    final WidgetAnchor leftAnchor = new WidgetAnchor(this);
    final WidgetAnchor rightAnchor = new WidgetAnchor(this);
    final WidgetAnchor topAnchor = new WidgetAnchor(this);
    final WidgetAnchor bottomAnchor = new WidgetAnchor(this);
    final WidgetAnchor baselineAnchor = new WidgetAnchor(this);

    boolean isResolvedHorizontally() {
        return leftAnchor.resolved && rightAnchor.resolved;
    }

    boolean isResolvedVertically() {
        return topAnchor.resolved && bottomAnchor.resolved;
    }

    /** Whether the axis (0 horizontal, 1 vertical) is attached on fewer than two sides. */
    boolean hasDanglingDimension(int orientation) {
        int attached = orientation == 0
                ? (leftAnchor.target != null ? 1 : 0) + (rightAnchor.target != null ? 1 : 0)
                : (topAnchor.target != null ? 1 : 0) + (bottomAnchor.target != null ? 1 : 0) + (baselineAnchor.target != null ? 1 : 0);
        return attached < 2;
    }

    /** Whether both targets on the axis are resolved and leave at least size between them. */
    boolean hasResolvedTargets(int orientation, int size) {
        WidgetAnchor start = orientation == 0 ? leftAnchor : topAnchor;
        WidgetAnchor end = orientation == 0 ? rightAnchor : bottomAnchor;
        if (start.target == null || !start.target.resolved || end.target == null || !end.target.resolved) {
            return false;
        }
        return (end.target.getFinalValue() - end.getMargin()) - (start.target.getFinalValue() + start.getMargin()) >= size;
    }

    boolean isMeasureRequested() {
        return measureRequested && visibility != 8;
    }

    // Two widgets whose facing anchors target each other form a chain.
    boolean isInHorizontalChain() {
        return leftAnchor.target != null && leftAnchor.target.target == leftAnchor
                || rightAnchor.target != null && rightAnchor.target.target == rightAnchor;
    }

    boolean isInVerticalChain() {
        return topAnchor.target != null && topAnchor.target.target == topAnchor
                || bottomAnchor.target != null && bottomAnchor.target.target == bottomAnchor;
    }

    int getWidth() {
        return visibility == 8 ? 0 : width;
    }

    int getHeight() {
        return visibility == 8 ? 0 : height;
    }

    WidgetAnchor getAnchor(int type) {
        switch (type) {
            case 2:
                return leftAnchor;
            case 3:
                return topAnchor;
            case 4:
                return rightAnchor;
            case 5:
                return bottomAnchor;
            case 6:
                return baselineAnchor;
            default:
                return null;
        }
    }

    void setFinalHorizontal(int left, int right) {
        leftAnchor.setFinalValue(left);
        rightAnchor.setFinalValue(right);
        width = right - left;
    }

    void setFinalVertical(int top, int bottom) {
        topAnchor.setFinalValue(top);
        bottomAnchor.setFinalValue(bottom);
        topPosition = top;
        height = bottom - top;
        if (hasBaseline) {
            baselineAnchor.setFinalValue(top + baselineDistance);
        }
    }
}

/** A widget that holds others; the solver starts from its resolved anchors. */
class WidgetContainer extends LayoutWidget {
    /** Gives widget the size measurer reports for it, which settles its measure request. */
    static void measure(LayoutWidget widget, WidgetMeasurer measurer, WidgetMeasure measure) {
        measurer.measure(widget, measure);
        widget.width = measure.measuredWidth;
        widget.height = measure.measuredHeight;
        widget.measureRequested = false;
    }
}

/** A line other widgets attach to; the solver propagates it from its left anchor only. */
class GuidelineWidget extends LayoutWidget {
}

/** A listener registered under a ListenerKey. */
interface RegisteredListener {
}

/** Names a registered listener together with its type. */
final class ListenerKey {
    final RegisteredListener listener;
    final String type;

    ListenerKey(RegisteredListener listener, String type) {
        this.listener = listener;
        this.type = type;
    }
}

final class ArgumentChecks {
    static void checkNotNull(Object value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
    }

    static void checkNotEmpty(String value, String message) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(message);
        }
    }
}
