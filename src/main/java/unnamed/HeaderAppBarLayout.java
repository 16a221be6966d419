/*
 * Base app bar for a stack header that installs StackHeaderAppBarLayoutBehavior through its layout
 * params, lifts on scroll and fits system windows; subclasses supply the toolbar.
 */
package unnamed;

import android.content.Context;

import com.google.android.material.appbar.MaterialToolbar;
import com.swmansion.rnscreens.gamma.stack.header.StackHeaderAppBarLayoutBehavior;

public abstract class HeaderAppBarLayout extends AppBarLayoutBase {
  public static final int FLAGS_NONE = 0;

  public HeaderAppBarLayout(Context context) {
    super(context);

    // match_parent width, wrap_content height
    BehaviorLayoutParams params = new BehaviorLayoutParams(-1, -2);
    params.setBehavior(new StackHeaderAppBarLayoutBehavior());
    setLayoutParams(params);

    setLiftOnScroll(true);
    setFitsSystemWindows(true);
  }

  public abstract MaterialToolbar getToolbar();

}
