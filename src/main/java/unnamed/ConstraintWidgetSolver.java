/*
 * Places layout widgets directly from anchors whose positions are already resolved.
 * resolveHorizontal and resolveVertical walk the widgets whose anchors target a resolved anchor of
 * the given widget and decide through isWidgetFixed whether each one's size is known. They place
 * it by one side, by centering between both sides or by stretching, then recurse into it so its
 * own dependents follow. The pass flags on each widget stop a widget from being walked twice, and
 * anchor final values are the shared state every step reads and writes. createListener is a
 * separate, argument-checked factory.
 */
package unnamed;

import java.util.HashSet;

public abstract class ConstraintWidgetSolver {
    public static final WidgetMeasure DEFAULT_CACHE = new WidgetMeasure();

    // Behaviour codes: 1 fixed, 2 wrap content, 3 match constraint.
    public static boolean isWidgetFixed(LayoutWidget widget) {
        // A widget counts as fixed when each axis is fixed by one of four cases: behaviour 1 or an
        // already resolved axis; wrap content; a match constraint in mode 0 with no ratio and a
        // dangling dimension; or a match constraint in mode 1 whose targets resolve for the
        // current size.
        boolean horizontalFixed;
        boolean verticalFixed;
        int horizontal = widget.dimensionBehaviors[0];
        int vertical = widget.dimensionBehaviors[1];
        LayoutWidget parentWidget = widget.parent;
        WidgetContainer container = parentWidget != null ? (WidgetContainer) parentWidget : null;
        if (horizontal == 1 || widget.isResolvedHorizontally()) {
            horizontalFixed = true;
        } else if (horizontal == 2) {
            horizontalFixed = true;
        } else if (horizontal == 3 && widget.matchWidthMode == 0 && widget.dimensionRatio == 0.0f && widget.hasDanglingDimension(0)) {
            horizontalFixed = true;
        } else {
            horizontalFixed = horizontal == 3 && widget.matchWidthMode == 1 && widget.hasResolvedTargets(0, widget.getWidth());
        }
        if (vertical == 1 || widget.isResolvedVertically()) {
            verticalFixed = true;
        } else if (vertical == 2) {
            verticalFixed = true;
        } else if (vertical == 3 && widget.matchHeightMode == 0 && widget.dimensionRatio == 0.0f && widget.hasDanglingDimension(1)) {
            verticalFixed = true;
        } else {
            verticalFixed = vertical == 3 && widget.matchHeightMode == 1 && widget.hasResolvedTargets(1, widget.getHeight());
        }
        // With a positive dimension ratio one fixed axis is enough, since the ratio yields the
        // other; e.g. ratio 1.5 with only width fixed returns true, while ratio 0 needs both axes.
        if (widget.dimensionRatio <= 0.0f || (!horizontalFixed && !verticalFixed)) {
            return horizontalFixed && verticalFixed;
        }
        return true;
    }

    /**
     * Checks the listener and type through ArgumentChecks before building the key.
     */
    public static ListenerKey createListener(RegisteredListener listener, String type) {
        ArgumentChecks.checkNotNull(listener, "Listener must not be null");
        ArgumentChecks.checkNotEmpty(type, "Listener type must not be empty");
        return new ListenerKey(listener, type);
    }

    public static void resolveHorizontal(int level, LayoutWidget layout, WidgetMeasurer measurer, boolean isRtl) {
        // Returns at once for a widget already walked; the flag is set only at the end, and only
        // for non-guideline widgets.
        if (layout.horizontalPassDone) {
            return;
        }
        // Measures the widget itself first when it is not a container, waits for a measure and has
        // a known size, before any dependent is placed against it.
        if (!(layout instanceof WidgetContainer) && layout.isMeasureRequested() && isWidgetFixed(layout)) {
            WidgetContainer.measure(layout, measurer, new WidgetMeasure());
        }
        WidgetAnchor left = layout.getAnchor(2);
        WidgetAnchor right = layout.getAnchor(4);
        int leftValue = left.getFinalValue();
        int rightValue = right.getFinalValue();
        HashSet leftDependents = left.dependents;
        // Dependents are anchors of other widgets that target this left anchor; they are only
        // walked once this anchor is marked resolved.
        if (leftDependents != null && left.resolved) {
            for (WidgetAnchor first : (HashSet<WidgetAnchor>) leftDependents) {
                LayoutWidget widget = first.owner;
                int nextLevel = level + 1;
                boolean canMeasure = isWidgetFixed(widget);
                WidgetAnchor widgetLeft = widget.leftAnchor;
                WidgetAnchor widgetRight = widget.rightAnchor;
                // A widget awaiting measure is measured here only if its size is known; otherwise
                // it is skipped further down.
                if (widget.isMeasureRequested() && canMeasure) {
                    WidgetContainer.measure(widget, measurer, new WidgetMeasure());
                }
                int behavior = widget.dimensionBehaviors[0];
                // A match-constraint widget of unknown size is only placed by alignLeft. That
                // needs non-negative min and max widths, visibility 8 or mode 0 with no ratio, no
                // horizontal chain, no wrap optimization, and the side opposite the one met here
                // targeting a resolved anchor. In every case the loop then moves on.
                if (behavior == 3 && !canMeasure) {
                    if (behavior == 3 && widget.maxWidth >= 0 && widget.minWidth >= 0
                            && (widget.visibility == 8 || widget.matchWidthMode == 0 && widget.dimensionRatio == 0.0f)
                            && !widget.isInHorizontalChain() && !widget.wrapOptimized) {
                        WidgetAnchor target;
                        if (first != widgetLeft || (target = widgetRight.target) == null || !target.resolved) {
                            if (first != widgetRight) {
                                continue;
                            }
                            WidgetAnchor leftTarget = widgetLeft.target;
                            if (leftTarget == null || !leftTarget.resolved) {
                                continue;
                            }
                        }
                        if (!widget.isInHorizontalChain()) {
                            alignLeft(nextLevel, layout, measurer, widget, isRtl);
                        }
                    }
                    continue;
                }
                if (widget.isMeasureRequested()) {
                    continue;
                }
                // Only the left side is connected: the left edge is the anchor value plus margin
                // and the width is kept, e.g. 100 plus margin 8 with width 50 gives 108 to 158,
                // then the widget's own dependents are resolved.
                if (first == widgetLeft && widgetRight.target == null) {
                    int start = widgetLeft.getMargin() + leftValue;
                    widget.setFinalHorizontal(start, widget.getWidth() + start);
                    resolveHorizontal(nextLevel, widget, measurer, isRtl);
                    continue;
                }
                if (first == widgetRight && widgetLeft.target == null) {
                    // Only the right side is connected to this left anchor: the right edge is the
                    // anchor value minus margin, e.g. 100 minus 8 with width 50 gives 42 to 92.
                    int end = leftValue - widgetRight.getMargin();
                    widget.setFinalHorizontal(end - widget.getWidth(), end);
                    resolveHorizontal(nextLevel, widget, measurer, isRtl);
                    continue;
                }
                // With both sides connected, centering starts here only from the widget's left
                // anchor once its right target is resolved; a widget met here through its right
                // anchor is not centered by this loop.
                if (first == widgetLeft) {
                    WidgetAnchor target = widgetRight.target;
                    if (target != null && target.resolved && !widget.isInHorizontalChain()) {
                        centerHorizontally(nextLevel, widget, measurer, isRtl);
                    }
                }
            }
        }
        // Guidelines skip the right-anchor walk and never get horizontalPassDone set.
        if (!(layout instanceof GuidelineWidget)) {
            HashSet rightDependents = right.dependents;
            if (rightDependents != null && right.resolved) {
                for (WidgetAnchor first : (HashSet<WidgetAnchor>) rightDependents) {
                    LayoutWidget widget = first.owner;
                    int nextLevel = level + 1;
                    boolean canMeasure = isWidgetFixed(widget);
                    WidgetAnchor widgetLeft = widget.leftAnchor;
                    WidgetAnchor widgetRight = widget.rightAnchor;
                    if (widget.isMeasureRequested() && canMeasure) {
                        WidgetContainer.measure(widget, measurer, new WidgetMeasure());
                    }
                    WidgetAnchor target;
                    boolean oppositeResolved;
                    // oppositeResolved is true when the widget's other side also targets a
                    // resolved anchor; it gates both stretching and centering below.
                    if (first != widgetLeft || (target = widgetRight.target) == null || !target.resolved) {
                        if (first == widgetRight) {
                            WidgetAnchor leftTarget = widgetLeft.target;
                            oppositeResolved = leftTarget != null && leftTarget.resolved;
                        } else {
                            oppositeResolved = false;
                        }
                    } else {
                        oppositeResolved = true;
                    }
                    int behavior = widget.dimensionBehaviors[0];
                    if (behavior == 3 && !canMeasure) {
                        if (behavior == 3 && widget.maxWidth >= 0 && widget.minWidth >= 0
                                && (widget.visibility == 8 || widget.matchWidthMode == 0 && widget.dimensionRatio == 0.0f)
                                && !widget.isInHorizontalChain() && !widget.wrapOptimized && oppositeResolved
                                && !widget.isInHorizontalChain()) {
                            alignLeft(nextLevel, layout, measurer, widget, isRtl);
                        }
                        continue;
                    }
                    if (widget.isMeasureRequested()) {
                        continue;
                    }
                    if (first == widgetLeft && widgetRight.target == null) {
                        // Same one-sided placement as the left walk, but measured from the right
                        // anchor's value.
                        int start = widgetLeft.getMargin() + rightValue;
                        widget.setFinalHorizontal(start, widget.getWidth() + start);
                        resolveHorizontal(nextLevel, widget, measurer, isRtl);
                        continue;
                    }
                    if (first == widgetRight && widgetLeft.target == null) {
                        int end = rightValue - widgetRight.getMargin();
                        widget.setFinalHorizontal(end - widget.getWidth(), end);
                        resolveHorizontal(nextLevel, widget, measurer, isRtl);
                        continue;
                    }
                    if (oppositeResolved && !widget.isInHorizontalChain()) {
                        centerHorizontally(nextLevel, widget, measurer, isRtl);
                    }
                }
            }
            layout.horizontalPassDone = true;
        }
    }

    public static void centerHorizontally(int level, LayoutWidget widget, WidgetMeasurer measurer, boolean isRtl) {
        // Places a widget between the final values of its two targets by horizontalBias. When both
        // targets sit at the same point the bias becomes 0.5 and margins are ignored, so both at
        // 100 with width 50 gives an offset of -25 and the span 75 to 125. Otherwise margins
        // shrink the span first.
        float bias = widget.horizontalBias;
        WidgetAnchor left = widget.leftAnchor;
        int start = left.target.getFinalValue();
        WidgetAnchor right = widget.rightAnchor;
        int end = right.target.getFinalValue();
        int startWithMargin = left.getMargin() + start;
        int endWithMargin = end - right.getMargin();
        if (start == end) {
            bias = 0.5f;
        } else {
            start = startWithMargin;
            end = endWithMargin;
        }
        int width = widget.getWidth();
        // Free space is span minus width, taken on the reversed span when start exceeds end; the
        // +0.5 rounding applies only to positive space, e.g. span 0 to 200, width 50, bias 0.3
        // gives 45.5, truncated to 45, so 45 to 95.
        int space = (end - start) - width;
        if (start > end) {
            space = (start - end) - width;
        }
        int position = (int) (space > 0 ? (bias * space) + 0.5f : bias * space) + start;
        // For a reversed span the widget extends leftward from position.
        widget.setFinalHorizontal(position, start > end ? position - width : position + width);
        resolveHorizontal(level + 1, widget, measurer, isRtl);
    }

    public static void alignLeft(int level, LayoutWidget layout, WidgetMeasurer measurer, LayoutWidget child, boolean isRtl) {
        // Sizes a match-constraint child between its two margin-adjusted targets, and returns
        // without placing it if the right limit lies left of the left limit.
        float bias = child.horizontalBias;
        WidgetAnchor left = child.leftAnchor;
        int leftTargetValue = left.target.getFinalValue();
        int start = left.getMargin() + leftTargetValue;
        WidgetAnchor right = child.rightAnchor;
        int end = right.target.getFinalValue() - right.getMargin();
        if (end < start) {
            return;
        }
        int width = child.getWidth();
        // Children with visibility 8 keep their current width. Mode 2 takes horizontalBias times
        // 0.5 times the layout width (its parent's when layout is not a container), and mode 0
        // takes the full span. The result is clamped to minWidth, and to maxWidth when that is
        // positive.
        if (child.visibility != 8) {
            int mode = child.matchWidthMode;
            if (mode == 2) {
                int parentWidth = layout instanceof WidgetContainer ? layout.getWidth() : layout.parent.getWidth();
                width = (int) (child.horizontalBias * 0.5f * parentWidth);
            } else if (mode == 0) {
                width = end - start;
            }
            width = Math.max(child.minWidth, width);
            int max = child.maxWidth;
            if (max > 0) {
                width = Math.min(max, width);
            }
        }
        // Example: span 10 to 210 in mode 0 gives width 200; with maxWidth 120 and bias 0.5 the
        // offset is 0.5 times 80 plus 0.5, truncated to 40, so 50 to 170.
        int position = start + (int) ((bias * ((end - start) - width)) + 0.5f);
        child.setFinalHorizontal(position, width + position);
        resolveHorizontal(level + 1, child, measurer, isRtl);
    }

    public static void centerVertically(int level, LayoutWidget widget, WidgetMeasurer measurer) {
        // Vertical counterpart of centerHorizontally using verticalBias, with the same 0.5 bias
        // and no margins when both targets coincide.
        float bias = widget.verticalBias;
        WidgetAnchor top = widget.topAnchor;
        int start = top.target.getFinalValue();
        WidgetAnchor bottom = widget.bottomAnchor;
        int end = bottom.target.getFinalValue();
        int startWithMargin = top.getMargin() + start;
        int endWithMargin = end - bottom.getMargin();
        if (start == end) {
            bias = 0.5f;
        } else {
            start = startWithMargin;
            end = endWithMargin;
        }
        int height = widget.getHeight();
        int space = (end - start) - height;
        if (start > end) {
            space = (start - end) - height;
        }
        int offset = (int) (space > 0 ? (bias * space) + 0.5f : bias * space);
        int newTop = start + offset;
        int newBottom = newTop + height;
        // On a reversed span the offset is taken downward from start and the bottom lies above the
        // top, e.g. start 300, end 100, no margins, height 50, bias 0.5 gives space 150, offset
        // 75, top 225 and bottom 175.
        if (start > end) {
            newTop = start - offset;
            newBottom = newTop - height;
        }
        widget.setFinalVertical(newTop, newBottom);
        resolveVertical(level + 1, widget, measurer);
    }

    public static void alignTop(int level, LayoutWidget layout, WidgetMeasurer measurer, LayoutWidget child) {
        // Vertical counterpart of alignLeft; mode 2 uses verticalBias times 0.5 times the layout
        // height, and nothing is placed when end lies above start.
        float bias = child.verticalBias;
        WidgetAnchor top = child.topAnchor;
        int topTargetValue = top.target.getFinalValue();
        int start = top.getMargin() + topTargetValue;
        WidgetAnchor bottom = child.bottomAnchor;
        int end = bottom.target.getFinalValue() - bottom.getMargin();
        if (end >= start) {
            int height = child.getHeight();
            if (child.visibility != 8) {
                int mode = child.matchHeightMode;
                if (mode == 2) {
                    height = (int) (bias * 0.5f * (layout instanceof WidgetContainer ? layout.getHeight() : layout.parent.getHeight()));
                } else if (mode == 0) {
                    height = end - start;
                }
                height = Math.max(child.minHeight, height);
                int max = child.maxHeight;
                if (max > 0) {
                    height = Math.min(max, height);
                }
            }
            int position = start + (int) ((bias * ((end - start) - height)) + 0.5f);
            child.setFinalVertical(position, height + position);
            resolveVertical(level + 1, child, measurer);
        }
    }

    public static void resolveVertical(int level, LayoutWidget layout, WidgetMeasurer measurer) {
        // Mirrors resolveHorizontal on the top and bottom anchors, then also places widgets tied
        // by baseline; the same pass flag, guideline and match-constraint rules apply.
        if (layout.verticalPassDone) {
            return;
        }
        if (!(layout instanceof WidgetContainer) && layout.isMeasureRequested() && isWidgetFixed(layout)) {
            WidgetContainer.measure(layout, measurer, new WidgetMeasure());
        }
        WidgetAnchor top = layout.getAnchor(3);
        WidgetAnchor bottom = layout.getAnchor(5);
        int topValue = top.getFinalValue();
        int bottomValue = bottom.getFinalValue();
        HashSet topDependents = top.dependents;
        if (topDependents != null && top.resolved) {
            for (WidgetAnchor first : (HashSet<WidgetAnchor>) topDependents) {
                LayoutWidget widget = first.owner;
                int nextLevel = level + 1;
                boolean canMeasure = isWidgetFixed(widget);
                WidgetAnchor widgetTop = widget.topAnchor;
                WidgetAnchor widgetBottom = widget.bottomAnchor;
                if (widget.isMeasureRequested() && canMeasure) {
                    WidgetContainer.measure(widget, measurer, new WidgetMeasure());
                }
                int behavior = widget.dimensionBehaviors[1];
                if (behavior == 3 && !canMeasure) {
                    if (behavior == 3 && widget.maxHeight >= 0 && widget.minHeight >= 0
                            && (widget.visibility == 8 || widget.matchHeightMode == 0 && widget.dimensionRatio == 0.0f)
                            && !widget.isInVerticalChain() && !widget.wrapOptimized) {
                        WidgetAnchor target;
                        // Proceeds only when the opposite side of the widget targets a resolved
                        // anchor.
                        if (first != widgetTop || (target = widgetBottom.target) == null || !target.resolved) {
                            if (first != widgetBottom) {
                                continue;
                            }
                            WidgetAnchor topTarget = widgetTop.target;
                            if (topTarget == null || !topTarget.resolved) {
                                continue;
                            }
                        }
                        if (!widget.isInVerticalChain()) {
                            alignTop(nextLevel, layout, measurer, widget);
                        }
                    }
                    continue;
                }
                if (widget.isMeasureRequested()) {
                    continue;
                }
                if (first == widgetTop && widgetBottom.target == null) {
                    int start = widgetTop.getMargin() + topValue;
                    widget.setFinalVertical(start, widget.getHeight() + start);
                    resolveVertical(nextLevel, widget, measurer);
                    continue;
                }
                if (first == widgetBottom && widgetTop.target == null) {
                    int end = topValue - widgetBottom.getMargin();
                    widget.setFinalVertical(end - widget.getHeight(), end);
                    resolveVertical(nextLevel, widget, measurer);
                    continue;
                }
                if (first == widgetTop) {
                    WidgetAnchor target = widgetBottom.target;
                    if (target != null && target.resolved && !widget.isInVerticalChain()) {
                        centerVertically(nextLevel, widget, measurer);
                    }
                }
            }
        }
        if (!(layout instanceof GuidelineWidget)) {
            HashSet bottomDependents = bottom.dependents;
            if (bottomDependents != null && bottom.resolved) {
                for (WidgetAnchor first : (HashSet<WidgetAnchor>) bottomDependents) {
                    LayoutWidget widget = first.owner;
                    int nextLevel = level + 1;
                    boolean canMeasure = isWidgetFixed(widget);
                    WidgetAnchor widgetTop = widget.topAnchor;
                    WidgetAnchor widgetBottom = widget.bottomAnchor;
                    if (widget.isMeasureRequested() && canMeasure) {
                        WidgetContainer.measure(widget, measurer, new WidgetMeasure());
                    }
                    WidgetAnchor target;
                    boolean oppositeResolved;
                    if (first != widgetTop || (target = widgetBottom.target) == null || !target.resolved) {
                        if (first == widgetBottom) {
                            WidgetAnchor topTarget = widgetTop.target;
                            oppositeResolved = topTarget != null && topTarget.resolved;
                        } else {
                            oppositeResolved = false;
                        }
                    } else {
                        oppositeResolved = true;
                    }
                    int behavior = widget.dimensionBehaviors[1];
                    if (behavior == 3 && !canMeasure) {
                        if (behavior == 3 && widget.maxHeight >= 0 && widget.minHeight >= 0
                                && (widget.visibility == 8 || widget.matchHeightMode == 0 && widget.dimensionRatio == 0.0f)
                                && !widget.isInVerticalChain() && !widget.wrapOptimized && oppositeResolved
                                && !widget.isInVerticalChain()) {
                            alignTop(nextLevel, layout, measurer, widget);
                        }
                        continue;
                    }
                    if (widget.isMeasureRequested()) {
                        continue;
                    }
                    // Same one-sided rules as the top-anchor walk, measured from bottomValue.
                    if (first == widgetTop && widgetBottom.target == null) {
                        int start = widgetTop.getMargin() + bottomValue;
                        widget.setFinalVertical(start, widget.getHeight() + start);
                        resolveVertical(nextLevel, widget, measurer);
                        continue;
                    }
                    if (first == widgetBottom && widgetTop.target == null) {
                        int end = bottomValue - widgetBottom.getMargin();
                        widget.setFinalVertical(end - widget.getHeight(), end);
                        resolveVertical(nextLevel, widget, measurer);
                        continue;
                    }
                    if (oppositeResolved && !widget.isInVerticalChain()) {
                        centerVertically(nextLevel, widget, measurer);
                    }
                }
            }
            // Baseline dependents are only placed when joined through their own baseline anchor,
            // with a known height and no pending measure.
            WidgetAnchor baseline = layout.getAnchor(6);
            if (baseline.dependents != null && baseline.resolved) {
                int baselineValue = baseline.getFinalValue();
                for (WidgetAnchor first : (HashSet<WidgetAnchor>) baseline.dependents) {
                    LayoutWidget widget = first.owner;
                    int nextLevel = level + 1;
                    boolean canMeasure = isWidgetFixed(widget);
                    WidgetAnchor widgetBaseline = widget.baselineAnchor;
                    if (widget.isMeasureRequested() && canMeasure) {
                        WidgetContainer.measure(widget, measurer, new WidgetMeasure());
                    }
                    if (widget.dimensionBehaviors[1] == 3 && !canMeasure || widget.isMeasureRequested() || first != widgetBaseline) {
                        continue;
                    }
                    // The baseline sits at the anchor value plus margin, and the top is that minus
                    // baselineDistance, e.g. anchor 200, margin 4, distance 30 and height 60 give
                    // baseline 204, top 174, bottom 234.
                    int baselinePosition = first.getMargin() + baselineValue;
                    if (widget.hasBaseline) {
                        int newTop = baselinePosition - widget.baselineDistance;
                        int newBottom = widget.height + newTop;
                        widget.topPosition = newTop;
                        widget.topAnchor.setFinalValue(newTop);
                        widget.bottomAnchor.setFinalValue(newBottom);
                        widgetBaseline.setFinalValue(baselinePosition);
                        widget.resolvedBaseline = true;
                    }
                    // Recursion runs even when the widget has no baseline, so its own dependents
                    // are still walked.
                    resolveVertical(nextLevel, widget, measurer);
                }
            }
            // Set only after all three anchor walks, and never for guidelines.
            layout.verticalPassDone = true;
        }
    }
}
