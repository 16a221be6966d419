package unnamed;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.swmansion.rnscreens.gamma.stack.header.StackHeaderAppBarLayoutBehavior;

/** An app bar: a layout that can lift (raise its elevation) when content scrolls under it. */
class AppBarLayoutBase extends LinearLayout {
    boolean liftOnScroll;

    AppBarLayoutBase(Context context) {
        super(context);
    }

    void setLiftOnScroll(boolean liftOnScroll) {
        this.liftOnScroll = liftOnScroll;
    }
}

/** Layout params that carry the behaviour the app bar is laid out with. */
final class BehaviorLayoutParams extends ViewGroup.LayoutParams {
    StackHeaderAppBarLayoutBehavior behavior;

    BehaviorLayoutParams(int width, int height) {
        super(width, height);
    }

    void setBehavior(StackHeaderAppBarLayoutBehavior behavior) {
        this.behavior = behavior;
    }
}
