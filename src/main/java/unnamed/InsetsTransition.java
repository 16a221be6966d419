package unnamed;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public final class InsetsTransition
        extends ViewTransition {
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
        // All four start at zero, so exit is returned unchanged when no branch finds a gap.
        int delta_left = 0;
        int delta_top = 0;
        int delta_right = 0;
        int delta_bottom = 0;
        boolean scrollPaddingEnabled;
        // Mode 0 requires target to be a TransitionHost; any other mode requires a
        // ScrollContainer, or the cast fails.
        switch (mode) {
        case 0:
            ScrollState state_object = (ScrollState) ((TransitionHost) target).hostHolder.node.value;
            if (scrollPaddingEnabled = state_object.scroller.canScroll) {
                long block = InsetsMath.pack(state_object.offsetAt(0L));
                // The high 32 bits hold the horizontal value and the low 32 bits the vertical one.
                // For example, 5 over -3 gives left 5 and top 0, because negatives clamp to zero.
                delta_left = Math.max(0, (int) (block >> 32));
                delta_top = Math.max(0, (int) (block & -1));
                long scrollFluctuation = ViewBounds.of(state_object).bounds();
                long scrollPosition = state_object.scrollPosition;
                // Repack the int pair of the position as a pair of float bits
                long scrolledOffsetNow = (long) Float.floatToRawIntBits((int) (scrollPosition >> 32)) << 32
                        | Float.floatToRawIntBits((int) (scrollPosition & 0xffffffffL)) & 0xffffffffL;
                long block_0 = InsetsMath.pack(state_object.offsetAt(scrolledOffsetNow));
                // This is the space left between the far edge of the bounds and the offset at the
                // current scroll position, never below zero.
                delta_right = Math.max(0, (int) (scrollFluctuation >> 32) - (int) (block_0 >> 32));
                delta_bottom = Math.max(0, (int) (scrollFluctuation & -1) - (int) (block_0 & -1));
                // Every delta is at least zero, so the OR is non-zero exactly when some side has a
                // gap. Only then is the pair rebuilt.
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
                    View view = container.getChildAt(0);
                    View view_block = view;
                    delta_left = Math.max(0, view_block.getLeft());
                    delta_top = Math.max(0, view_block.getTop());
                    // With a container width of 100 and a child right edge of 90, this gives 10. A
                    // child reaching 110 gives 0.
                    delta_right = Math.max(0, container.getWidth() - view_block.getRight());
                    delta_bottom = Math.max(0, container.getHeight() - view_block.getBottom());
                }
                if (scrollPaddingEnabled = (((delta_left) | delta_top | delta_right | delta_bottom) != 0)) {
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
            // Mode 0 hands the insets entirely to the host.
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
                    View view = container.getChildAt(0);
                    View view_block = view;
                    // The gaps are measured again on every progress call rather than reused from
                    // onStart.
                    delta_left = Math.max(0, view_block.getLeft());
                    delta_top = Math.max(0, view_block.getTop());
                    delta_right = Math.max(0, container.getWidth() - view_block.getRight());
                    delta_bottom = Math.max(0, container.getHeight() - view_block.getBottom());
                }
                if ((delta_left | delta_top | delta_right | delta_bottom) != 0) {
                    insets = insets.mImpl.inset(delta_left, delta_top, delta_right, delta_bottom);
                }
            }
            break;
        }
        return insets;
    }
}
