package unnamed;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.List;

/** Follows an insets animation: given its bounds when it starts and the insets at each frame. */
abstract class ViewTransition {
    /** How the insets reach the children of the view the transition is set on. */
    final int dispatchMode;

    ViewTransition(int dispatchMode) {
        this.dispatchMode = dispatchMode;
    }

    /** Returns the bounds the children animate within, given the animation's own. */
    abstract InsetsPair onStart(InsetsCompatPair animation, InsetsPair bounds);

    abstract WindowInsetsCompat onProgress(WindowInsetsCompat insets, List runningAnimations);
}

/** An animation of window insets. */
final class InsetsCompatPair {
}

/** The lower and upper insets an animation runs between. */
final class InsetsPair {
    final InsetsDelta first;
    final InsetsDelta second;

    InsetsPair(InsetsDelta first, InsetsDelta second) {
        this.first = first;
        this.second = second;
    }
}

/** Insets in pixels on each side. */
final class InsetsDelta {
    final int left;
    final int top;
    final int right;
    final int bottom;

    private InsetsDelta(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    static InsetsDelta of(int left, int top, int right, int bottom) {
        return new InsetsDelta(left, top, right, bottom);
    }
}

final class InsetsUtil {
    static InsetsDelta inset(InsetsDelta insets, int left, int top, int right, int bottom) {
        return WindowInsetsCompat.insetInsets(insets, left, top, right, bottom);
    }
}

/** Window insets as the transitions see them: the system window insets. */
final class WindowInsetsCompat {
    final InsetsDelta systemWindowInsets;
    final Impl mImpl = new Impl();

    WindowInsetsCompat(InsetsDelta systemWindowInsets) {
        this.systemWindowInsets = systemWindowInsets;
    }

    /** The insets less the given amounts on each side, none below zero. */
    static InsetsDelta insetInsets(InsetsDelta insets, int left, int top, int right, int bottom) {
        return InsetsDelta.of(Math.max(0, insets.left - left), Math.max(0, insets.top - top),
                Math.max(0, insets.right - right), Math.max(0, insets.bottom - bottom));
    }

    final class Impl {
        WindowInsetsCompat inset(int left, int top, int right, int bottom) {
            return new WindowInsetsCompat(insetInsets(systemWindowInsets, left, top, right, bottom));
        }
    }
}

/** A container of one child; when insetsEnabled it handles window insets itself. */
class ScrollContainer extends FrameLayout {
    boolean insetsEnabled;

    ScrollContainer(Context context) {
        super(context);
    }
}

/** A view that hosts a laid-out node (hostHolder.node.value, a ScrollState) and takes insets. */
abstract class TransitionHost extends FrameLayout {
    final HostHolder hostHolder = new HostHolder();

    TransitionHost(Context context) {
        super(context);
    }

    /** Applies insets to the hosted content; returns what is left of them. */
    abstract WindowInsetsCompat dispatchInsets(WindowInsetsCompat insets);
}

final class HostHolder {
    HostNode node;
}

final class HostNode {
    Object value;
}

/**
 * A laid-out node of a TransitionHost, as InsetsTransition measures its gaps to the host's edges.
 * Offsets are packed float pairs, sizes packed int pairs: x in the high 32 bits, y in the low.
 */
final class ScrollState {
    final Scroller scroller = new Scroller();
    /** The node's size: the far corner of its own area. */
    long scrollPosition;
    /** The node's top-left corner in the host (an offset). */
    long origin;
    /** The host's size. */
    long hostSize;

    /** Where the node's own offset lies in the host. */
    long offsetAt(long offset) {
        float x = Float.intBitsToFloat((int) (origin >> 32)) + Float.intBitsToFloat((int) (offset >> 32));
        float y = Float.intBitsToFloat((int) origin) + Float.intBitsToFloat((int) offset);
        return (long) Float.floatToRawIntBits(x) << 32 | Float.floatToRawIntBits(y) & 0xffffffffL;
    }
}

/** Whether the node is laid out, so that its offsets can be measured. */
final class Scroller {
    boolean canScroll;
}

final class InsetsMath {
    /** Rounds an offset to whole pixels, packed as an int pair. */
    static long pack(long offset) {
        int x = Math.round(Float.intBitsToFloat((int) (offset >> 32)));
        int y = Math.round(Float.intBitsToFloat((int) offset));
        return (long) x << 32 | y & 0xffffffffL;
    }
}

/** The bounds a node is measured against: its host's. */
final class ViewBounds {
    private final long size;

    private ViewBounds(long size) {
        this.size = size;
    }

    static ViewBounds of(ScrollState state) {
        return new ViewBounds(state.hostSize);
    }

    long bounds() {
        return size;
    }
}
