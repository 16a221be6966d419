/*
 * Builds small widget trees by hand and checks where ConstraintWidgetSolver places their anchors:
 * a horizontal row fixed from the container's edges, a vertical stack hung from the bottom, a
 * chained widget that it leaves alone, and a match-height widget that it treats as fixed. Widgets
 * are linked only through the connect helper, which sets each link together with its back-link.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;

import org.junit.Test;

public class ConstraintWidgetSolverTest {
    /**
     * JUnit makes a new instance for each test method, so each test starts from a fresh container.
     */
    private final WidgetContainer root = new WidgetContainer();
    // Widgets measure 50 x 40, but a match-constraint width keeps the width it was given.
    private final WidgetMeasurer measurer = (widget, measure) -> {
        measure.measuredWidth = widget.dimensionBehaviors[0] == 3 ? widget.getWidth() : 50;
        measure.measuredHeight = 40;
    };

    /**
     * Sets only the back-link to root as parent.
     */
    private LayoutWidget widget() {
        LayoutWidget widget = new LayoutWidget();
        widget.parent = root;
        return widget;
    }

    /**
     * Both directions are wired: from points at to with the margin, and to lists from among its
     * dependents, with the set created on first use.
     */
    private static void connect(WidgetAnchor from, WidgetAnchor to, int margin) {
        from.target = to;
        from.margin = margin;
        if (to.dependents == null) {
            to.dependents = new HashSet<>();
        }
        to.dependents.add(from);
    }

    /**
     * Both anchors must hold the expected resolved positions.
     */
    private static void assertSpan(int start, int end, WidgetAnchor from, WidgetAnchor to) {
        assertEquals(start, from.getFinalValue());
        assertEquals(end, to.getFinalValue());
    }

    @Test
    public void placesARowFromTheContainersEdges() {
        LayoutWidget a = widget(), b = widget(), c = widget(), centred = widget(), filler = widget();
        connect(a.leftAnchor, root.leftAnchor, 8);
        connect(b.leftAnchor, a.rightAnchor, 10);
        connect(c.rightAnchor, root.rightAnchor, 8);
        connect(centred.leftAnchor, root.leftAnchor, 0);
        connect(centred.rightAnchor, root.rightAnchor, 0);
        filler.dimensionBehaviors[0] = 3;
        connect(filler.leftAnchor, root.leftAnchor, 20);
        connect(filler.rightAnchor, root.rightAnchor, 20);
        // Root spans 0 to 300 before the solve, giving the edges the row is placed from.
        root.setFinalHorizontal(0, 300);

        ConstraintWidgetSolver.resolveHorizontal(0, root, measurer, false);

        // With 50-wide widgets, a runs from margin 8 to 58, and b starts 10 past a's right edge,
        // at 68. c ends 8 before 300, at 292, so it starts at 242. centred sits in the middle at
        // (300 - 50) / 2 = 125, and filler stretches between its margins, from 20 to 280.
        assertSpan(8, 58, a.leftAnchor, a.rightAnchor);
        assertSpan(68, 118, b.leftAnchor, b.rightAnchor);
        assertSpan(242, 292, c.leftAnchor, c.rightAnchor);
        assertSpan(125, 175, centred.leftAnchor, centred.rightAnchor);
        assertSpan(20, 280, filler.leftAnchor, filler.rightAnchor);
    }

    @Test
    public void hangsAWidgetAboveAnotherByItsBottom() {
        LayoutWidget lower = widget(), upper = widget();
        connect(lower.bottomAnchor, root.bottomAnchor, 0);
        connect(upper.bottomAnchor, lower.topAnchor, 10);
        root.setFinalVertical(0, 400);

        ConstraintWidgetSolver.resolveVertical(0, root, measurer);

        // lower's bottom sits on root's bottom at 400, so with height 40 its top is 360; upper's
        // bottom hangs 10 above that at 350, so its top is at 310.
        assertSpan(360, 400, lower.topAnchor, lower.bottomAnchor);
        assertSpan(310, 350, upper.topAnchor, upper.bottomAnchor);
    }

    @Test
    public void leavesAVerticallyChainedWidgetToItsChain() {
        LayoutWidget head = widget(), next = widget();
        connect(head.topAnchor, root.topAnchor, 0);
        connect(head.bottomAnchor, next.topAnchor, 0);
        // head and next point at each other and so form a chain, and the vertical pass leaves head
        // unresolved even though next already has its position.
        connect(next.topAnchor, head.bottomAnchor, 0);
        next.setFinalVertical(300, 340);
        root.setFinalVertical(0, 400);

        ConstraintWidgetSolver.resolveVertical(0, root, measurer);

        assertFalse(head.topAnchor.resolved);
    }

    @Test
    public void aWrappingMatchHeightWithRoomBetweenItsTargetsIsFixed() {
        LayoutWidget widget = widget();
        widget.dimensionBehaviors[1] = 3;
        widget.matchHeightMode = 1;
        widget.height = 40;
        connect(widget.topAnchor, root.topAnchor, 0);
        connect(widget.bottomAnchor, root.bottomAnchor, 0);
        root.setFinalVertical(0, 400);

        // With a match-constraint height, matchHeightMode 1 and height 40 between targets 400
        // apart, the widget counts as fixed.
        assertTrue(ConstraintWidgetSolver.isWidgetFixed(widget));
    }
}
