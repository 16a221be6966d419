/*
 * Adjusts window insets during a transition on a scrolling view, using one of two paths chosen by
 * mode. In mode 0 the target is a TransitionHost whose node holds a ScrollState: onStart shrinks
 * the exit insets by the gaps the scroll offsets leave at each edge, and onProgress passes insets
 * to the host's dispatchInsets. In any other mode the target is a ScrollContainer, and both
 * callbacks shrink the insets by the gaps between its first child and its edges, but only while
 * insetsEnabled is false.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public final class InsetsTransition
        extends ViewTransition {
    /**
     * Zero selects the TransitionHost path and any other value casts target to ScrollContainer, so
     * target must match the mode or the cast throws ClassCastException.
     */
    public final int mode;
    public final ViewGroup target;

    public
    InsetsTransition(ViewGroup target, int mode) {
        super(1);
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final InsetsPair
    onStart(InsetsCompatPair entry, InsetsPair exit) {
        int delta_left = 0;
        int delta_top = 0;
        int delta_right = 0;
        int delta_bottom = 0;
        boolean scrollPaddingEnabled;
        switch (mode) {
        case 0:
            ScrollState scrollState = (ScrollState) ((TransitionHost) target).hostHolder.node.value;
            if (scrollPaddingEnabled = scrollState.scroller.canScroll) {
                long topLeft = InsetsMath.pack(scrollState.offsetAt(0L));
                // The high 32 bits of the packed offset are used as left and the low bits as top,
                // each clamped at zero: an offset of (4, -2) gives left 4 and top 0.
                delta_left = Math.max(0, (int) (topLeft >> 32));
                delta_top = Math.max(0, (int) (topLeft & -1));
                long hostSize = ViewBounds.of(scrollState).bounds();
                long scrollPosition = scrollState.scrollPosition;
                // Repack the int pair of the position as a pair of float bits
                long scrolledOffsetNow = (long) Float.floatToRawIntBits((int) (scrollPosition >> 32)) << 32
                        | Float.floatToRawIntBits((int) (scrollPosition & 0xffffffffL)) & 0xffffffffL;
                // Each int is converted to a float value rather than reinterpreted, so a position
                // of (3, 5) is passed as 3.0f and 5.0f.
                long bottomRight = InsetsMath.pack(scrollState.offsetAt(scrolledOffsetNow));
                delta_right = Math.max(0, (int) (hostSize >> 32) - (int) (bottomRight >> 32));
                delta_bottom = Math.max(0, (int) (hostSize & -1) - (int) (bottomRight & -1));
                // Clamping leaves every delta at zero or more, so the OR is nonzero exactly when
                // some edge has a gap; otherwise exit is returned unchanged.
                if ((delta_left | delta_top | delta_right | delta_bottom) != 0) {
                    exit = new InsetsPair(
                            InsetsUtil.inset(exit.first, delta_left, delta_top, delta_right, delta_bottom),
                            InsetsUtil.inset(exit.second, delta_left, delta_top, delta_right, delta_bottom)
                    );
                }
            }
            break;
        default:
            ScrollContainer container = (ScrollContainer) target;
            scrollPaddingEnabled = container.insetsEnabled;
            if (!scrollPaddingEnabled) {
                {
                    // Assumes the container has a child at index 0; getChildAt returns null
                    // otherwise and the reads below throw.
                    View child = container.getChildAt(0);
                    delta_left = Math.max(0, child.getLeft());
                    delta_top = Math.max(0, child.getTop());
                    // A child whose right edge is at 90 in a container 100 wide gives a right gap
                    // of 10; a child that extends past an edge gives 0.
                    delta_right = Math.max(0, container.getWidth() - child.getRight());
                    delta_bottom = Math.max(0, container.getHeight() - child.getBottom());
                }
                if (scrollPaddingEnabled = (((delta_left) | delta_top | delta_right | delta_bottom) != 0)) {
                    // The exit insets are reduced by the fields of InsetsDelta.of, not by the raw
                    // gaps.
                    InsetsDelta delta = InsetsDelta.of(delta_left, delta_top, delta_right, delta_bottom);
                    delta_left = delta.left;
                    delta_top = delta.top;
                    delta_right = delta.right;
                    delta_bottom = delta.bottom;
                    exit = new InsetsPair(
                            WindowInsetsCompat.insetInsets(exit.first, delta_left, delta_top, delta_right, delta_bottom),
                            WindowInsetsCompat.insetInsets(exit.second, delta_left, delta_top, delta_right, delta_bottom)
                    );
                }
            }
            break;
        }
        return exit;
    }

    @Override
    public final WindowInsetsCompat
    onProgress(WindowInsetsCompat insets, List runningAnimators) {
        boolean scrollPaddingEnabled;
        switch (mode) {
        case 0:
            insets = ((TransitionHost) target).dispatchInsets(insets);
            break;
        default:
            ScrollContainer container = (ScrollContainer) target;
            scrollPaddingEnabled = container.insetsEnabled;
            if (!scrollPaddingEnabled) {
                int delta_left;
                int delta_top;
                int delta_right;
                int delta_bottom;
                {
                    View child = container.getChildAt(0);
                    delta_left = Math.max(0, child.getLeft());
                    delta_top = Math.max(0, child.getTop());
                    delta_right = Math.max(0, container.getWidth() - child.getRight());
                    delta_bottom = Math.max(0, container.getHeight() - child.getBottom());
                }
                // Unlike onStart, the raw gaps are applied directly through the insets'
                // implementation, without InsetsDelta.
                if ((delta_left | delta_top | delta_right | delta_bottom) != 0) {
                    insets = insets.mImpl.inset(delta_left, delta_top, delta_right, delta_bottom);
                }
            }
            break;
        }
        return insets;
    }
}
