/*
 * Checks two helpers of ViewStyleUtils. One turns "on"-prefixed event names into "top" names. The
 * other builds a layout-size modifier from a width and a height, where NaN means a side is unset.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ViewStyleUtilsTest {
    @Test
    public void turnsOnEventsIntoTopEvents() {
        assertEquals("topPress", ViewStyleUtils.toTopEventName("onPress"));
        // A name without the "on" prefix comes back unchanged rather than prefixed.
        assertEquals("press", ViewStyleUtils.toTopEventName("press"));
    }

    @Test
    public void chainsWidthBeforeHeightAndLeavesOutUnsetSides() {
        // With both sides NaN no offset is needed, so the shared EmptyModifier instance is
        // expected.
        assertSame(EmptyModifier.INSTANCE, ViewStyleUtils.makeLayoutSize(Float.NaN, Float.NaN));
        // Only the height is set, so the result is a single AlignmentOffset against the LAST line,
        // carrying 20 as its after value.
        AlignmentOffset height = (AlignmentOffset) ViewStyleUtils.makeLayoutSize(Float.NaN, 20f);
        assertSame(AlignmentLines.LAST, height.line);
        assertEquals(20f, height.after, 0f);

        // With both sides set, the width offset is expected as the chain's first element and the
        // height offset as its second.
        ChainedModifier both = (ChainedModifier) ViewStyleUtils.makeLayoutSize(10f, 20f);

        AlignmentOffset width = (AlignmentOffset) both.first;
        assertSame(AlignmentLines.FIRST, width.line);
        assertEquals(10f, width.before, 0f);
        assertSame(AlignmentLines.LAST, ((AlignmentOffset) both.second).line);
    }
}
